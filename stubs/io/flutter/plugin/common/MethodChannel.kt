// Stand-in for Flutter's MethodChannel, over the stand-in BinaryMessenger that plays Dart.
package io.flutter.plugin.common

/**
 * invokeMethod just records calls, where Flutter's sends them to Dart.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invokedTowardDart += name to MethodCall(method, arguments)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
