// Stand-in for datatransport's scheduling critical section (kind 1) and the messaging service's intent handler.
package app.glue

import android.content.Intent
import app.common.EventDestination
import app.scheduling.EventScheduler

class PendingWork(val first: Any?, val second: Any?, val third: Any?, val kind: Int) {
    fun execute(): Any? {
        val scheduler = first as EventScheduler
        val destination = second as EventDestination
        scheduler.events += destination to third
        scheduler.uploads += destination to 1
        return null
    }
}

fun interface IntentHandler {
    fun handle(intent: Intent)
}
