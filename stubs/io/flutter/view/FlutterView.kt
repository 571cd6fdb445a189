// Stand-in for the Flutter engine, which is not served: it keeps each channel's handler, through
// which the Flutter UI's part (the launcher and the tests) delivers its calls.
package io.flutter.view

import io.flutter.plugin.common.MethodChannel

class FlutterView {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}
