// Stand-in for EmojiCompat's background default loader: the context it loads with.
package app.common

import android.content.Context

class ContextHolder(val context: Context)
