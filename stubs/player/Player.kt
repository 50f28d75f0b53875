// Stand-in for the media player (ExoPlayerImpl), its Timeline and its listener set: the parts analytics and the queue tracker read.
package player

import collector.AnalyticsCollector

class Timeline(val periodUids: List<Any>) {
    fun indexOfPeriod(uid: Any?): Int = periodUids.indexOf(uid)
}

class Player {
    var timeline = Timeline(emptyList())
    var currentPeriodIndex: Int = 0
    val eventCollector = AnalyticsCollector(this)
    var currentOutput: Any? = null
    val listeners = ListenerSet()

    fun currentTimeline(): Timeline = timeline
}

interface PlayerEventListener {
    fun onRenderedFirstFrame()
}

fun interface ListenerEvent {
    fun invoke(listener: PlayerEventListener)
}

class ListenerSet {
    val listeners = mutableListOf<PlayerEventListener>()

    /**
     * This stub ignores eventFlag and calls every listener at once, while media3's ListenerSet
     * queues each event and delivers it on its looper.
     */
    fun send(eventFlag: Int, event: ListenerEvent) {
        for (listener in listeners.toList()) event.invoke(listener)
    }
}
