/*
 * Wraps a MethodResult so that success, error and notImplemented are each posted as a runnable to
 * the main looper, with the runnable chosen by mode. For success, mode 0 posts kind 0 and any
 * other mode posts kind 22. Both reach DispatchRunnable's delegate.success, kind 22 through its
 * else branch.
 */
package flutter.channel

import runnables.ErrorRunnable

import plugin.MethodResult

import dispatch.PostedTask

import android.os.Handler
import android.os.Looper

class MainThreadResult(
    delegate: MethodResult,
    kind: Int,
) : MethodResult {
    val handler: Handler = Handler(Looper.getMainLooper())
    val delegate: MethodResult = delegate
    val mode: Int = kind

    override fun success(result: Any?) {
        when (mode) {
            0 -> handler.post(DispatchRunnable(0, this, result))
            else -> handler.post(DispatchRunnable(22, this, result))
        }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        when (mode) {
            0 -> handler.post(ErrorRunnable(this, errorCode, errorMessage, errorDetails, 3))
            else -> handler.post(ErrorRunnable(this, errorCode, errorMessage, errorDetails, 9))
        }
    }

    override fun notImplemented() {
        when (mode) {
            // In mode 0 the delegate itself is handed to ResultRunnable, while other modes pass
            // this wrapper to PostedTask.
            0 -> handler.post(ResultRunnable(delegate, 0))
            else -> handler.post(PostedTask(this, 23))
        }
    }
}
