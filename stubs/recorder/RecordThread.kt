// Stand-in for the record plugin's recording thread, its config, listener and encoder factory.
package recorder

import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import audio.AudioReader
import audio.RecordState
import encoder.AudioEncoder
import encoder.SampleWriter
import flutter.channel.DispatchRunnable
import statestream.StateStreamHandler
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

class RecordConfig(val path: String, val encoder: String, val sampleRate: Int, val numChannels: Int, val audioSource: Int)

class RecordListener(val stateSink: StateStreamHandler) {
    fun onError(e: Exception) {
        Handler(Looper.getMainLooper()).post(DispatchRunnable(21, stateSink, e))
    }
}

class EncoderFactory {
    fun create(config: RecordConfig, thread: RecordThread): Pair<Any?, Any?> {
        val format = MediaFormat.createAudioFormat(config.encoder, config.sampleRate, config.numChannels)
        return SampleWriter(format, config.path, thread.listener::onError) to format
    }
}

class RecordThread(val config: RecordConfig, val listener: RecordListener) {
    @Volatile
    var reader: AudioReader? = null

    @Volatile
    var recording = false
    val paused = AtomicBoolean()
    val pauseSemaphore = Semaphore(0)
    val pauseToken: Any?
        get() = reader

    fun encoderFactory() = EncoderFactory()

    fun isRecording() = reader != null && recording

    fun notifyStarted() {
        recording = true
        paused.set(false)
        listener.stateSink.send(RecordState.RECORD)
    }

    fun release(reader: AudioReader?, encoder: AudioEncoder?) {
        reader?.audioRecord?.run {
            stop()
            release()
        }
        encoder?.stop()
        recording = false
        listener.stateSink.send(RecordState.STOP)
    }
}
