// Stand-in for the player's analytics collector (DefaultAnalyticsCollector), its EventTime and listener events.
package collector

import android.os.SystemClock
import app.common.PeriodQueueTracker
import player.Player

class EventTime(val realtimeMs: Long)

interface AnalyticsListener {
    fun onRenderedFirstFrame(eventTime: EventTime, output: Any?, renderTimeMs: Long)
}

fun interface AnalyticsEvent {
    fun invoke(listener: AnalyticsListener)
}

class OutputEvent(val eventTime: EventTime, val output: Any?, val renderTimeMs: Long) : AnalyticsEvent {
    override fun invoke(listener: AnalyticsListener) = listener.onRenderedFirstFrame(eventTime, output, renderTimeMs)
}

class AnalyticsCollector(val player: Player) {
    val queueTracker = PeriodQueueTracker()
    val listeners = mutableListOf<AnalyticsListener>()

    fun createEventTime() = EventTime(SystemClock.elapsedRealtime())

    /**
     * The eventFlag is ignored and listeners are called at once, whereas DefaultAnalyticsCollector
     * records the event time under the flag and queues the event through its ListenerSet.
     */
    fun sendEvent(eventTime: EventTime, eventFlag: Int, event: AnalyticsEvent) {
        for (listener in listeners.toList()) event.invoke(listener)
    }
}
