/*
 * Checks MainActivity's pellania.events handler under Robolectric. Each test builds a fresh
 * activity, delivers calls through call, and then inspects started intents, permission requests
 * with their codes, the copied programme file and toasts. Storage permission is either granted up
 * front, so no request is expected, or answered through onRequestPermissionsResult to follow the
 * deferred path.
 */
package pellania.events

import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Environment
import android.support.v4.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so the path is resolved against the storage directory that is current when a test
     * reads it.
     */
    private val programme get() = File(Environment.getExternalStorageDirectory(), "programme.pdf")

    @Before
    fun start() {
        // FileProvider keeps the external-storage root of an earlier test; each test has its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<Any, Any>())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Returns true only when the handler answers notImplemented. Success results are ignored, and
     * the flag is read as soon as onMethodCall returns, so an answer given later would not count.
     */
    private fun call(method: String, file: String? = null): Boolean {
        var notImplemented = false
        activity.flutterView.handlers.getValue("pellania.events").onMethodCall(
            MethodCall(method, file?.let { mapOf("file" to it) }),
            object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun notImplemented() { notImplemented = true }
            })
        return notImplemented
    }

    /**
     * Consumes the next started intent and expects a content URI for programme.pdf, with read
     * access granted to the receiving app.
     */
    private fun assertOpensProgramme() {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://pellania.events.provider/external_files/programme.pdf", intent.dataString)
        assertEquals("application/pdf", intent.type)
        // Infix and binds tighter than !=, so this checks that the read-grant bit is set in the
        // flags.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun startSetsTheChannelHandler() = assertTrue("pellania.events" in activity.flutterView.handlers)

    @Test
    fun directionsOpensGoogleMapsAtTheVenue() {
        // False means the handler did not answer notImplemented.
        assertFalse(call("directions"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("geo:0,0?q=-33.895840,18.505152 (ICON 2018 - Century City Conference Centre)", intent.dataString)
        assertEquals("com.google.android.apps.maps", intent.`package`)
    }

    @Test
    fun programmeCopiesTheAssetAndOpensIt() {
        // Granted before the call, so no permission request may be made.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        call("programme", "programme.pdf")
        assertNull(shadowOf(activity).lastRequestedPermission)
        // Only the size is compared with the bundled asset, not the content.
        assertEquals(activity.assets.open("programme.pdf").readBytes().size.toLong(), programme.length())
        assertOpensProgramme()
    }

    @Test
    fun programmeAsksForStorageEvenAfterARefusalAndOnlyTheGrantOpensTheFile() {
        // The rationale flag marks an earlier refusal, and the handler must ask again regardless.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        call("programme", "programme.pdf")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Storage requests use code 1, and contacts requests use code 2.
        assertEquals(1, request.requestCode)
        assertFalse(programme.exists())
        // Nothing is copied or viewed before an answer. This also drains the queue, so the later
        // null check sees only new intents.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        // A refusal opens nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertOpensProgramme()
    }

    @Test
    fun programmeMatchesTheAssetNameIgnoringCase() {
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // The upper-case name still finds the asset, and the check looks for the lower-case file.
        call("programme", "PROGRAMME.PDF")
        assertTrue(programme.exists())
    }

    @Test
    fun programmeOpensAnExistingFileWithoutOverwritingIt() {
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // A file already at the target must be opened as it is, not replaced by the asset.
        programme.writeText("kept")
        call("programme", "programme.pdf")
        assertEquals("kept", programme.readText())
        assertOpensProgramme()
    }

    @Test
    fun programmeWithoutAPdfViewerShowsTheToast() {
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // With activity checking on, starting an intent that no installed activity handles fails,
        // which is the case the toast covers.
        shadowOf(activity.application).checkActivities(true)
        call("programme", "programme.pdf")
        assertEquals("Please download a pdf reader app (adobe reader) to view the Programme", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun contactsAsksForWriteContactsEvenAfterARefusal() {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_CONTACTS, true)
        call("contacts")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(WRITE_CONTACTS), request.requestedPermissions.toList())
        assertEquals(2, request.requestCode)
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        // Any unknown method name must come back as notImplemented.
        assertTrue(call("dance"))
    }
}
