/*
 * Writes encoded tracks to the file at outputPath through a MediaMuxer, which the first addTrack
 * creates. Calls must go addTrack, then start, then writeSampleData, then stop or release. The
 * started and stopped flags make any call made out of order return early instead of reaching the
 * muxer. Once stopped, the writer cannot run again.
 */
package app.media

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.google.android.gms.internal.mlkit_vision_face_bundled.e7
import java.nio.ByteBuffer

/** Implementacion del sink usando MediaMuxer. */
internal class MediaMuxerWriter(
    private val outputFormat: Int,
    private val outputPath: String,
    private val videoEnabled: Boolean,
) : MediaSink {
    private var muxer: MediaMuxer? = null
    /**
     * Together with stopped this gives three states: fresh, running and finished.
     */
    private var started = false
    /**
     * Once set, this flag is never cleared.
     */
    private var stopped = false

    override val isEnded: Boolean
        get() = false

    override val isVideoEnabled: Boolean
        get() = videoEnabled

    override fun start() {
        // A start after stop does nothing. If no track was added, the muxer is still null and only
        // the flag changes.
        if (started || stopped) return
        started = true
        muxer?.start()
    }

    override fun stop() {
        if (!started || stopped) return
        started = false
        stopped = true
        muxer?.stop()
    }

    override fun release() {
        // stop() finalizes output only if started, so repeated release calls do nothing further.
        // The muxer is released even when stop throws.
        try {
            stop()
        } finally {
            muxer?.release()
            muxer = null
        }
    }

    override fun addTrack(mediaFormat: MediaFormat): Int {
        // Tracks can only be added before start; after that, -1 comes back instead of a track
        // index.
        if (started || stopped) return -1
        if (muxer == null) {
            muxer = MediaMuxer(outputPath, outputFormat)
        }
        return muxer!!.addTrack(mediaFormat)
    }

    override fun writeSampleData(
        trackIndex: Int,
        buffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo
    ) {
        // Samples outside the running state are dropped silently.
        if (!started || stopped) return
        muxer?.writeSampleData(trackIndex, buffer, bufferInfo)
    }

    override fun getEncodedData(
        trackIndex: Int,
        buffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo
    ): ByteArray? {
        e7.b(buffer, bufferInfo)
        throw NullPointerException()
    }
}
