// Stand-in for media3's CueEncoder.
package util

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object CueCodec {
    /**
     * This stub writes only each cue's text, while CueEncoder marshals every cue's full Bundle
     * through a Parcel.
     */
    fun encode(cues: List<CharSequence>, durationUs: Long): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeLong(durationUs)
            out.writeInt(cues.size)
            cues.forEach { out.writeUTF(it.toString()) }
        }
        return bytes.toByteArray()
    }
}
