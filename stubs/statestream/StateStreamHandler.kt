// Stand-in for the record plugin's state-stream handler.
package statestream

import android.os.Handler
import android.os.Looper
import audio.RecordState
import flutter.channel.DispatchRunnable
import plugin.StreamSink

class StateStreamHandler {
    var eventSink: StreamSink? = null

    fun send(state: RecordState) {
        Handler(Looper.getMainLooper()).post(DispatchRunnable(20, this, state))
    }
}
