// Stand-in for the record plugin's recording-stream handler.
package bytestream

import plugin.StreamSink

class ByteStreamHandler {
    var sink: StreamSink? = null

    fun onListen(arguments: Any?, events: StreamSink?) {
        sink = events
    }

    fun onCancel(arguments: Any?) {
        sink = null
    }
}
