// Stand-in for a media library's renderer owner and its own renderer.
package media

import android.content.Context
import player.MediaRenderer

class MediaHost(val context: Context)

class HostRenderer(val host: MediaHost) : MediaRenderer
