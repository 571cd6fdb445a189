// Stand-in for the Flutter engine, which is not served: a named channel whose handler the view keeps.
package io.flutter.plugin.common

import io.flutter.view.FlutterView

class MethodChannel(private val view: FlutterView, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        view.handlers[name] = handler
    }
}
