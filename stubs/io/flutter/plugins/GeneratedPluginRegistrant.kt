// Stand-in for the file that Flutter's tool generates from the app's plug-in list: the app names
// no plug-in, so it registers none.
package io.flutter.plugins

import io.flutter.app.FlutterActivity

object GeneratedPluginRegistrant {
    fun registerWith(activity: FlutterActivity) {}
}
