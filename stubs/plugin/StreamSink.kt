// Stand-in for the Flutter embedding's EventChannel.EventSink.
package plugin

interface StreamSink {
    fun success(event: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun endOfStream()
}
