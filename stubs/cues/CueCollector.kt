// Stand-in for media3's CuesWithTiming and SubtitleExtractor's sample collection.
package cues

class TimedCues(val cues: List<CharSequence>, val startTimeUs: Long, val durationUs: Long)

class CueEntry(val timeUs: Long, val data: ByteArray)

class CueCollector(var outputStartTimeUs: Long = -9223372036854775807L) {
    val entries = mutableListOf<CueEntry>()
    val outputs = mutableListOf<CueEntry>()

    fun output(entry: CueEntry) {
        outputs.add(entry)
    }
}
