package app.support

import U5.q_2
import U5.r_2
import android.os.Handler
import android.os.Looper
import app.threading.NamedThreadFactory
import flutter.channel.DispatchRunnable
import java.util.concurrent.Executors

internal class ResultDispatcher : AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(1))

    private val mainHandler = Handler(Looper.getMainLooper())

    var pendingResult: r_2? = null

    fun postResult(result: q_2, payload: Any?) {
        // Posting to the main looper delivers the result on the main thread.
        mainHandler.post(DispatchRunnable(11, result, payload))
    }

    override fun close() {
        // Any pending result is answered with null before the reference is cleared. shutdownNow
        // then interrupts running work.
        pendingResult?.b(null)
        pendingResult = null
        executor.shutdownNow()
    }

    companion object {
        fun buildResultMap(status: String, reason: String?): Map<String, Any?> {
            // The dimensions are zero and the box list is empty. Only status and reason carry
            // information.
            return mapOf(
                "status" to status,
                "inputWidth" to 0,
                "inputHeight" to 0,
                "boxes" to emptyList<Any?>(),
                "reason" to reason
            )
        }
    }
}
