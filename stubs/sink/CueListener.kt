// Stand-in for a media3 cue output.
package sink

import cues.TimedCues

interface CueListener {
    fun onCues(cues: TimedCues)
}
