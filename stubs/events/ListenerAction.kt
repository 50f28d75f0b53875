// Stand-in for the player listener method references sent through the listener set.
package events

import player.ListenerEvent
import player.PlayerEventListener

class ListenerAction(val kind: Int) : ListenerEvent {
    override fun invoke(listener: PlayerEventListener) {
        if (kind == 3) listener.onRenderedFirstFrame()
    }
}
