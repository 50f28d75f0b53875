// Stand-in for the face detector's InputImage.
package app.frames

import android.graphics.Bitmap
import android.util.Log

class InputFrame(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun logCreation(format: Int, source: Int, startMs: Long, height: Int, width: Int, bytes: Int) {
            Log.d("InputFrame", "format $format source $source ${width}x$height $bytes bytes since $startMs")
        }
    }
}
