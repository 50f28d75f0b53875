// Stand-in for the face detector (component, model, FaceDetectorImpl): skin-coloured regions of the bitmap's pixels, no ML.
package app.detect

import android.graphics.Bitmap
import android.graphics.Rect
import app.frames.InputFrame
import app.vision.DetectorOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import detection.DetectedFace
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class DetectorProvider {
    val engineFactory = EngineFactory()
    val executors: Executor = Executors.newSingleThreadExecutor { Thread(it, "face-detector").apply { isDaemon = true } }

    class EngineFactory {
        fun create(options: DetectorOptions): Any = DetectorEngine(options)
    }
}

class DetectorEngine(private val options: DetectorOptions) {
    fun detect(bitmap: Bitmap): List<DetectedFace> {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val skin = BooleanArray(px.size) {
            val r = px[it] shr 16 and 255
            val g = px[it] shr 8 and 255
            val b = px[it] and 255
            128 - .168736 * r - .331264 * g + .5 * b in 77.0..127.0 && 128 + .5 * r - .418688 * g - .081312 * b in 133.0..173.0
        }
        val faces = ArrayList<DetectedFace>()
        val stack = IntArray(px.size)
        for (start in px.indices) {
            if (!skin[start]) continue
            skin[start] = false
            stack[0] = start
            var top = 1
            var count = 0
            var minX = w
            var minY = h
            var maxX = -1
            var maxY = -1
            while (top > 0) {
                val p = stack[--top]
                val x = p % w
                val y = p / w
                count++
                minX = minOf(minX, x)
                maxX = maxOf(maxX, x)
                minY = minOf(minY, y)
                maxY = maxOf(maxY, y)
                for (q in intArrayOf(if (x > 0) p - 1 else -1, if (x < w - 1) p + 1 else -1, p - w, p + w)) {
                    if (q >= 0 && q < px.size && skin[q]) {
                        skin[q] = false
                        stack[top++] = q
                    }
                }
            }
            val bw = maxX - minX + 1
            val bh = maxY - minY + 1
            // Only minFaceSize is read here. ML Kit's face detector also honours performance mode,
            // landmarks, contours, classification and tracking.
            if (bw >= options.minFaceSize * w && bh.toFloat() / bw in 0.8f..2.2f && count >= 0.4f * bw * bh) {
                faces.add(DetectedFace(Rect(minX, minY, maxX + 1, maxY + 1)))
            }
        }
        return faces
    }
}

class FaceDetectorClient(private val engine: DetectorEngine, private val executor: Executor, val options: DetectorOptions) {
    fun process(frame: InputFrame): Task<Any?> {
        val source = TaskCompletionSource<Any?>()
        executor.execute {
            try {
                // Results carry only a bounding box, without the landmarks, contours,
                // probabilities or tracking ids that ML Kit fills in when requested.
                source.setResult(engine.detect(frame.bitmap))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    // The engine holds nothing beyond one call, so closing releases nothing.
    fun close() {}
}
