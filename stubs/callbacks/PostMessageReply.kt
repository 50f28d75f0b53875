// Stand-in for media3's Consumer and the webview pigeon's no-op callback.
package callbacks

interface ValueConsumer {
    fun accept(value: Any?)
}

class PostMessageReply(val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {}
}
