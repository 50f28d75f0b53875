// Stand-in for EmojiCompat's config, its FontRequest metadata loader and the callback that stops the loader's executor.
package app.emoji

import android.content.Context
import android.net.Uri
import com.google.android.gms.internal.mlkit_vision_face_bundled.t6_2
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

interface MetadataRepoLoader {
    fun load(callback: t6_2)
}

class EmojiConfig(val loader: MetadataRepoLoader)

class FontLoader(val context: Context, val authority: String) : MetadataRepoLoader {
    val lock = Any()
    var executor: Executor? = null

    override fun load(callback: t6_2) {
        (synchronized(lock) { executor } ?: Executor(Runnable::run)).execute {
            try {
                val font = context.contentResolver.openInputStream(Uri.parse("content://$authority/emojicompat-emoji-font"))!!
                callback.onLoaded(font.use { it.readBytes() })
            } catch (e: Throwable) {
                callback.a(e)
            }
        }
    }
}

class LoaderCallback(private val callback: t6_2, private val executor: ThreadPoolExecutor) : t6_2() {
    override fun onLoaded(repo: Any) = try {
        callback.onLoaded(repo)
    } finally {
        executor.shutdown()
    }

    override fun a(throwable: Throwable?) = try {
        callback.a(throwable)
    } finally {
        executor.shutdown()
    }
}
