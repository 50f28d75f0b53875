// Stand-in for the Flutter embedding's MethodChannel and MethodChannel.Result: replies are [value], [code, message, details] or null.
package plugin

import bridge.BinaryBridge
import channel.CallHandler
import channel.MethodInvocation

interface MethodResult {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}

class CallChannel(private val messenger: BinaryBridge, private val name: String) {
    fun setHandler(handler: CallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            { message, reply ->
                val result = object : MethodResult {
                    override fun success(result: Any?) = reply(listOf(result))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply(listOf(errorCode, errorMessage, errorDetails))

                    override fun notImplemented() = reply(null)
                }
                try {
                    h.onMethodCall(message as MethodInvocation, result)
                } catch (e: RuntimeException) {
                    // Unlike the Flutter embedding, this stub does not log the exception and does
                    // not add its stack trace to the error envelope.
                    result.error("error", e.message, null)
                }
            }
        })
    }
}
