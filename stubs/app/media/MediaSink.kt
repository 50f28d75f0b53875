// Stand-in for the record plugin's container writer interface.
package app.media

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

interface MediaSink {
    val isEnded: Boolean
    val isVideoEnabled: Boolean

    fun start()
    fun stop()
    fun release()
    fun addTrack(mediaFormat: MediaFormat): Int
    fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo)
    fun getEncodedData(trackIndex: Int, buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo): ByteArray?
}
