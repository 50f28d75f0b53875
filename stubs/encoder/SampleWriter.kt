// Stand-in for the record plugin's MediaCodec encoder: PCM goes through an async MediaCodec into a muxer sink.
package encoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import app.media.MediaMuxerWriter
import app.media.MediaSink
import flutter.channel.DispatchRunnable
import java.util.concurrent.Semaphore

interface AudioEncoder {
    fun start()
    fun encode(bytes: ByteArray)
    fun stop()
}

class EncodedSample(val bytes: ByteArray) {
    var offset = 0
}

class SampleWriter(format: MediaFormat, path: String, private val failure: (Exception) -> Unit) : MediaCodec.Callback(), AudioEncoder {
    private val sink: MediaSink = MediaMuxerWriter(MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, path, false)
    private val thread = HandlerThread("SampleWriter").apply { start() }
    private val handler = Handler(thread.looper)
    private val codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME)!!)
    private val bytesPerSecond = 2L * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    private var track = -1
    private var timeUs = 0L
    var released = false
    val pendingSamples = ArrayDeque<EncodedSample?>()
    var trackIndex = -1
    var stopSemaphore: Semaphore? = null

    init {
        codec.setCallback(this, handler)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    override fun start() = codec.start()

    override fun encode(bytes: ByteArray) {
        handler.post(DispatchRunnable(14, this, EncodedSample(bytes)))
    }

    override fun stop() {
        val done = Semaphore(0)
        handler.post(DispatchRunnable(15, this, done))
        done.acquire()
    }

    fun drainPending() {
        while (trackIndex >= 0 && !released) {
            val sample = pendingSamples.firstOrNull()
            if (sample == null) {
                if (pendingSamples.isNotEmpty()) {
                    pendingSamples.removeFirst()
                    continue
                }
                if (stopSemaphore == null) return
                released = true
                codec.queueInputBuffer(trackIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            } else {
                val buffer = codec.getInputBuffer(trackIndex)!!
                val n = minOf(buffer.remaining(), sample.bytes.size - sample.offset)
                buffer.put(sample.bytes, sample.offset, n)
                sample.offset += n
                if (sample.offset == sample.bytes.size) pendingSamples.removeFirst()
                codec.queueInputBuffer(trackIndex, 0, n, timeUs, 0)
                timeUs += n * 1_000_000L / bytesPerSecond
            }
            trackIndex = -1
        }
    }

    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        trackIndex = index
        drainPending()
    }

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        if (info.size > 0) sink.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
        codec.releaseOutputBuffer(index, false)
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            codec.stop()
            codec.release()
            sink.release()
            thread.quitSafely()
            stopSemaphore?.release()
        }
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        track = sink.addTrack(format)
        sink.start()
    }

    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) = failure(e)
}
