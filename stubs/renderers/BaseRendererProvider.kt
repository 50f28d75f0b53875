// Stand-in for media3's DefaultRenderersFactory.
package renderers

import android.content.Context
import android.os.Handler
import player.MediaRenderer
import player.PlayerListener
import player.RendererProvider

class ListenerRenderer(val handler: Handler, val listener: PlayerListener) : MediaRenderer

class BaseRendererProvider(val context: Context, val mode: Int) : RendererProvider {
    override fun createRenderers(
        handler: Handler,
        eventListener: PlayerListener?,
        secondListener: PlayerListener?,
        thirdListener: PlayerListener?,
        fourthListener: PlayerListener?
    ): Array<MediaRenderer> {
        // This stub builds one plain renderer per non-null listener, while DefaultRenderersFactory
        // builds video, audio, text and metadata renderers.
        val listeners = listOfNotNull(eventListener, secondListener, thirdListener, fourthListener)
        return Array(listeners.size) { ListenerRenderer(handler, listeners[it]) }
    }
}
