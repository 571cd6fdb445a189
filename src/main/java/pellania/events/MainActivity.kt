package pellania.events

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.Log
import android.widget.Toast
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class MainActivity : FlutterActivity() {
    private val CHANNEL = "pellania.events"
    /**
     * The request codes let onRequestPermissionsResult tell the two requests apart, so they must
     * stay distinct.
     */
    val MY_PERMISSIONS_REQUEST_READ_FILES = 1
    val MY_PERMISSIONS_REQUEST_READ_CONTACTS = 2
    var sFileName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(this)

        MethodChannel(flutterView, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "directions") {
                openDirections()
                result.success(null)
            } else if (call.method == "programme") {
                // Stored in a field so the permission callback can open the same file. A missing
                // "file" argument becomes an empty string.
                sFileName = call.argument("file") ?: ""

                // Before Android M, permissions are granted at install, so no runtime request is
                // made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Check if we have write permission
                    val permissionCheck = ContextCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )

                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {
                            // A rationale is due after a refusal; no explanation is shown, the
                            // permission is asked again.
                            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_READ_FILES)
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                MY_PERMISSIONS_REQUEST_READ_FILES
                            )
                            // MY_PERMISSIONS_REQUEST_READ_FILES is an
                            // app-defined int constant. The callback method gets the
                            // result of the request.
                        }
                        // The request is pending: the grant opens the file in
                        // onRequestPermissionsResult, from sFileName.
                        result.success(null)
                        return@setMethodCallHandler
                    }
                }

                try {
                    OpenPDF(sFileName)
                } catch (ex: Exception) {
                    Toast.makeText(
                        this, "Please download a pdf reader app (adobe reader) to view the Programme",
                        Toast.LENGTH_LONG
                    ).show()
                }
                result.success(null)

            } else if (call.method == "contacts") {
                contactPermisions()
                result.success(null)
            } else {
                // Any method name not handled above is answered with notImplemented.
                result.notImplemented()
            }

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_READ_FILES -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission was granted, open the programme.
                    try {
                        OpenPDF(sFileName)
                    } catch (ex: Exception) {
                        Toast.makeText(
                            this,
                            "Please download the Adobe reader app to view the Programme", Toast.LENGTH_LONG
                        ).show()
                    }
                }
                return
            }

            MY_PERMISSIONS_REQUEST_READ_CONTACTS ->
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()) {
                    grantResults[0]
                }
        }
    }

    fun contactPermisions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write permission
            val permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_CONTACTS
            )

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_CONTACTS
                    )
                ) {
                    // A rationale is due after a refusal; no explanation is shown, the
                    // permission is asked again.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_CONTACTS), MY_PERMISSIONS_REQUEST_READ_CONTACTS)
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_CONTACTS),
                        MY_PERMISSIONS_REQUEST_READ_CONTACTS
                    )
                    // MY_PERMISSIONS_REQUEST_READ_CONTACTS is an
                    // app-defined int constant. The callback method gets the
                    // result of the request.
                }
            }
        }
    }

    fun openDirections() {

        val latitude = "-33.895840"
        val longitude = "18.505152"

        // Create a Uri from an intent string. Use the result to create an Intent.
        val gmmIntentUri =
            Uri.parse("geo:0,0?q=$latitude,$longitude" + " (ICON 2018 - Century City Conference Centre)")
        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps")
        // Attempt to start an activity that can handle the Intent
        startActivity(mapIntent)

    }

    fun OpenPDF(FILENAME: String) {
        val extStore = Environment.getExternalStorageDirectory()
        val path = extStore.toString() + "/" + FILENAME
        val file = File(path)
        // The asset is copied only when no file exists at that path. An existing file is opened as
        // it is and never overwritten.
        if (!file.exists()) {
            CopyAssetsbrochure(FILENAME)
        }
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val mContext = applicationContext
        // getUriForFile throws IllegalArgumentException unless a provider with this authority,
        // package name plus ".provider", covers the file's directory.
        intent.setDataAndType(
            FileProvider.getUriForFile(
                mContext,
                mContext.getApplicationContext().getPackageName() + ".provider",
                file
            ), "application/pdf"
        )
        // Without this grant the viewer app cannot read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        mContext.startActivity(intent)
    }

    private fun CopyAssetsbrochure(filename: String) {
        val assetManager = assets
        var files: Array<String>? = null
        try {
            files = assetManager.list("")
        } catch (e: IOException) {
            Log.e("tag", e.message)
        }

        // If listing the assets failed, files is still null and !! throws NullPointerException.
        // Both callers catch it and show the toast instead.
        for (file in files!!) {
            // The name match ignores case, and the copy is written under the asset's own spelling.
            if (file.equals(filename, ignoreCase = true)) {
                try {
                    // Written under a temporary name and renamed once whole, so that an interrupted
                    // copy never stands under the name that OpenPDF finds and opens.
                    val whole = File(Environment.getExternalStorageDirectory().toString() + "/" + file)
                    val part = File(whole.path + ".part")
                    assetManager.open(file).use { `in` ->
                        FileOutputStream(part).use { out -> copyFile(`in`, out) }
                    }
                    if (!part.renameTo(whole)) {
                        throw IOException("could not rename " + part)
                    }
                    return
                } catch (e: Exception) {
                    Log.e("tag", e.message)
                    // The callers show the toast instead of opening a missing or partial file.
                    throw e
                }

            }
        }
    }

    @Throws(IOException::class)
    private fun copyFile(inputstroom: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read = inputstroom.read(buffer)
        // read returns -1 at end of stream, and only the bytes actually read are written. For
        // example, a 2500-byte asset is written as 1024, 1024 and 452.
        while (read != -1) {
            out.write(buffer, 0, read)
            read = inputstroom.read(buffer)
        }
    }

}
