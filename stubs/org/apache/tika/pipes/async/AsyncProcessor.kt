// Stand-in for the async processor's total-count polling lambda.
package org.apache.tika.pipes.async

import org.apache.tika.pipes.pipesiterator.TotalCountResult
import org.apache.tika.pipes.pipesiterator.TotalCounter

class AsyncProcessor {
    @Volatile
    var totalCountListener: (TotalCountResult) -> Unit = {}

    companion object {
        @JvmStatic
        fun a(processor: AsyncProcessor?, counter: TotalCounter?) {
            counter!!.startTotalCount()
            try {
                while (true) {
                    val result = counter.getTotalCount()
                    processor!!.totalCountListener(result)
                    if (result.status != TotalCountResult.Status.NOT_COMPLETED) return
                    Thread.sleep(500)
                }
            } catch (_: InterruptedException) {
            }
        }
    }
}
