// Stand-in for the Flutter engine, which is not served: a method name and its arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Map<String, Any>? = null) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
