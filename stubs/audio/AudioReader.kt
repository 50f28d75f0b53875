// Stand-in for the record plugin's PCM reader and its recording states.
package audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaFormat
import java.io.IOException
import recorder.RecordConfig

class AudioReader(config: RecordConfig, format: MediaFormat) {
    private val size: Int
    val audioRecord: AudioRecord

    init {
        val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        size = AudioRecord.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT)
        audioRecord = AudioRecord(config.audioSource, rate, channels, AudioFormat.ENCODING_PCM_16BIT, size)
    }

    fun read(): ByteArray {
        val buffer = ByteArray(size)
        val count = audioRecord.read(buffer, 0, size)
        if (count < 0) throw IOException("AudioRecord read failed: $count")
        return buffer.copyOf(count)
    }
}

enum class RecordState(val value: Int) { PAUSE(0), RECORD(1), STOP(2) }
