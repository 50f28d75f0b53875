// Stand-in for the video renderer's event dispatcher (VideoRendererEventListener.EventDispatcher).
package dispatch

import player.PlayerListener

class EventDispatcher(val listener: PlayerListener)
