/*
 * Adapts Play services task callbacks for face detection: one class acts as either the failure or
 * the completion listener, and its two untyped slots are cast only when the matching callback
 * fires.
 */
package app.glue

import android.graphics.Bitmap
import app.detect.FaceDetectorClient
import app.support.ResultDispatcher
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import plugin.MethodResult

// Kind 28 listens for failure (first: dispatcher, second: result); 29 for completion (first: detector, second: bitmap).
class TaskListener(val kind: Int, val first: Any?, val second: Any?) : OnFailureListener, OnCompleteListener<Any?> {
    /**
     * The exception itself is dropped; the caller's MethodResult gets a map built from "failed"
     * and "detector" through the dispatcher.
     */
    override fun onFailure(e: Exception) {
        (first as ResultDispatcher).postResult(second as MethodResult, ResultDispatcher.buildResultMap("failed", "detector"))
    }

    /**
     * Runs after success and failure alike, so the detector is closed and the bitmap recycled on
     * every outcome.
     */
    override fun onComplete(task: Task<Any?>) {
        (first as FaceDetectorClient).close()
        (second as Bitmap).recycle()
    }
}
