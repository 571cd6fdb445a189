// Stand-in for the Flutter engine, which is not served: a plain Activity that holds the flutterView.
package io.flutter.app

import android.app.Activity
import io.flutter.view.FlutterView

open class FlutterActivity : Activity() {
    val flutterView = FlutterView()
}
