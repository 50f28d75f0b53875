// Stand-in for media3's MediaPeriodQueueTracker: the queued, playing, reading and current periods and their timelines.
package app.common

import app.source.PeriodId
import app.timeline.PeriodInfo
import com.google.common.collect.ImmutableList
import player.Player
import player.Timeline

class PeriodQueueTracker {
    var queue: ImmutableList<Any> = ImmutableList.of()
    var playingPeriod: PeriodId? = null
    var readingPeriod: PeriodId? = null
    var currentPeriod: PeriodId? = null
    val period = PeriodInfo()
    var timelines: Map<PeriodId, Timeline> = emptyMap()

    fun updateTimelines(timeline: Timeline) {
        val next = LinkedHashMap<PeriodId, Timeline>()
        for (id in queue.map { it as PeriodId } + listOfNotNull(playingPeriod, readingPeriod, currentPeriod)) {
            (if (timeline.indexOfPeriod(id.periodUid) != -1) timeline else timelines[id])?.let { next[id] = it }
        }
        timelines = next
    }

    companion object {
        fun findCurrentPeriod(player: Player, queue: ImmutableList<Any>?, playing: PeriodId?, period: PeriodInfo?): PeriodId? {
            val uid = player.currentTimeline().periodUids.getOrNull(player.currentPeriodIndex)
            period?.uid = uid
            if (uid == null) return null
            // Periods are matched on uid alone here, whereas media3 also compares whether an ad
            // plays and its ad group and ad index.
            queue?.forEach { if ((it as PeriodId).periodUid == uid) return it }
            return if (queue.isNullOrEmpty() && playing?.periodUid == uid) playing else null
        }
    }
}
