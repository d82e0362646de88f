// Stand-in for Flutter's method channels, which no registry here serves. The messenger does the
// host's part and no more: it hands a call from the Dart side to the handler set for its channel
// (not implemented where none is set) and keeps, in order, what the app sends to Dart, so that a
// test can play the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /**
     * Non-map arguments give null here, whereas Flutter's MethodCall.argument throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /**
     * Flutter's accepts null to remove a handler; this one requires a handler.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /**
     * Records the call instead of sending it to Dart as Flutter's does.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToDart.add(BinaryMessenger.Message(name, method, arguments))
    }
}

class BinaryMessenger {

    /** A call that the app sent to Dart. */
    data class Message(val channel: String, val method: String, val arguments: Any?)

    /** The app's answer to a call from Dart, as Dart gets it; answered stays false until then. */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            answered = true
            notImplemented = true
        }
    }

    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val sentToDart = mutableListOf<Message>()

    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return reply
    }
}
