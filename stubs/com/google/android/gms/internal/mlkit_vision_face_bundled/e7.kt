// Stand-in for an outlined always-throwing call: a file container writer has no encoded stream output.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.media.MediaCodec
import java.nio.ByteBuffer

object e7 {
    @JvmStatic
    fun b(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        throw IllegalStateException("Stream output is not supported by a file container")
    }
}
