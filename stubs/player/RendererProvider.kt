// Stand-in for media3's RenderersFactory, Renderer and the player's component listener.
package player

import android.os.Handler

interface MediaRenderer

interface PlayerListener {
    val player: Player
}

interface RendererProvider {
    fun createRenderers(
        handler: Handler,
        eventListener: PlayerListener?,
        secondListener: PlayerListener?,
        thirdListener: PlayerListener?,
        fourthListener: PlayerListener?
    ): Array<MediaRenderer>
}
