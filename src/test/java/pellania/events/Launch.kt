/*
 * Replays channel calls from the calls system property against the handler MainActivity registers,
 * and prints a trace for each call. Before each call it records the last permission request and
 * the toast count. After the call it grants any new request, drains the started intents and lists
 * the external storage root.
 */
package pellania.events

import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Environment
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start: Android builds MainActivity, then this plays the Flutter UI, delivering -Dcalls. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // getValue throws if setup did not register the pellania.events handler.
        val handler = activity.flutterView.handlers.getValue("pellania.events")
        // An unset property gives no calls, and the filter drops the empty pieces that repeated
        // spaces leave.
        for (item in System.getProperty("calls", "").split(" ").filter { it.isNotEmpty() }) {
            println("> $item")
            val asked = shadowOf(activity).lastRequestedPermission
            val toasts = ShadowToast.shownToastCount()
            // "programme:programme.pdf" gives method programme with file programme.pdf; "contacts"
            // has no colon, so both file and the call's arguments are null.
            val file = item.substringAfter(":", "").takeIf { ":" in item }
            handler.onMethodCall(MethodCall(item.substringBefore(":"), file?.let { mapOf("file" to it) }),
                object : MethodChannel.Result {
                    override fun success(result: Any?) = println("success $result")
                    override fun notImplemented() = println("notImplemented")
                })
            val request = shadowOf(activity).lastRequestedPermission
            // Compared by identity, so only a request made during this call is a different object.
            if (request !== asked) {
                println("asked ${request.requestedPermissions.joinToString()} with code ${request.requestCode}: Allow")
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
                // Android ends the pending request when the answer arrives; a later request is then shown too.
                Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.set(activity, false)
            }
            // Draining empties the queue so the next item sees only its own intents; the drained
            // list is reversed before printing.
            generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed().forEach {
                println("started ${it.action} ${it.data} ${it.type} ${it.`package`} flags=0x${Integer.toHexString(it.flags)}")
            }
            // Comparing against the count taken before the call keeps a toast from an earlier item
            // from being printed again.
            if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            // The !! throws if listFiles returns null for the storage root; sorting keeps the
            // listing order stable.
            Environment.getExternalStorageDirectory().listFiles()!!.sorted().forEach { println("file ${it.name} ${it.length()} bytes") }
        }
    }
}
