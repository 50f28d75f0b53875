/*
 * Holds one background executor, a handler on the main looper and the current call channel.
 * Results are posted to the main thread for delivery. close detaches the channel and stops the
 * executor.
 */
package app.support

import plugin.CallChannel
import plugin.MethodResult
import android.os.Handler
import android.os.Looper
import app.threading.NamedThreadFactory
import flutter.channel.DispatchRunnable
import java.util.concurrent.Executors

class ResultDispatcher : AutoCloseable {
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(1))

    private val mainHandler = Handler(Looper.getMainLooper())

    var channel: CallChannel? = null

    fun postResult(result: MethodResult, payload: Any?) {
        // Posting is asynchronous, so the result is delivered later on the main thread, not during
        // this call.
        mainHandler.post(DispatchRunnable(11, result, payload))
    }

    override fun close() {
        // The channel's handler is removed, so later calls get a null reply. shutdownNow then
        // interrupts running work.
        channel?.setHandler(null)
        channel = null
        executor.shutdownNow()
    }

    companion object {
        /**
         * Builds a reply with zero input size and no boxes, carrying only the given status and a
         * reason that may be null.
         */
        fun buildResultMap(status: String, reason: String?): Map<String, Any?> {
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
