// Stand-in for the Flutter embedding's reply handed to a message handler.
package messaging

fun interface Reply {
    fun reply(reply: Any?)
}
