// Stand-in for the record plugin's PCM reader and its recording states.
package audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaFormat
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
        return buffer.copyOf(maxOf(audioRecord.read(buffer, 0, size), 0))
    }
}

enum class RecordState(val value: Int) { PAUSE(0), RECORD(1), STOP(2) }
