// Stand-in for Flutter's BinaryMessenger. No Dart VM runs here, so this messenger plays the Dart
// side: it holds the handler that each MethodChannel sets, lets a caller send a MethodCall to a
// channel and read the reply, and keeps the calls that the app invokes toward Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The calls the app invoked toward Dart, oldest first, with their channel names. */
    val invokedTowardDart = mutableListOf<Pair<String, MethodCall>>()

    /**
     * Sends a call to the channel as Dart would; a channel without a handler is not implemented.
     * A reply that comes later, from the main thread, is waited for with [await], which runs the
     * main thread until its condition holds.
     */
    fun send(channel: String, method: String, arguments: Any? = null, await: (() -> Boolean) -> Unit = {}): Reply {
        val handler = handlers[channel] ?: return Reply(notImplemented = true)
        var reply: Reply? = null
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Reply(value = result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(errorCode = errorCode, errorMessage = errorMessage)
            }

            override fun notImplemented() {
                reply = Reply(notImplemented = true)
            }
        })
        await { reply != null }
        return checkNotNull(reply) { "$channel did not reply to $method" }
    }

    data class Reply(
        val value: Any? = null,
        val errorCode: String? = null,
        val errorMessage: String? = null,
        val notImplemented: Boolean = false,
    )
}
