// Stand-in for the Flutter embedding's BinaryMessenger, carrying objects instead of bytes.
package bridge

interface BinaryBridge {
    fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?)

    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?)
}
