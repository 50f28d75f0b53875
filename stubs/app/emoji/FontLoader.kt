// Stand-in for EmojiCompat's config, its FontRequest metadata loader and the callback that stops the loader's executor.
package app.emoji

import android.content.Context
import android.net.Uri
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

interface MetadataRepoLoader {
    fun load(callback: MetadataRepoLoaderCallback)
}

class EmojiConfig(val loader: MetadataRepoLoader)

class FontLoader(val context: Context, val authority: String) : MetadataRepoLoader {
    val lock = Any()
    var executor: Executor? = null

    /**
     * With no executor set, the load here runs on the calling thread, unlike EmojiCompat's
     * FontRequestMetadataLoader, which then creates its own background executor.
     */
    override fun load(callback: MetadataRepoLoaderCallback) {
        (synchronized(lock) { executor } ?: Executor(Runnable::run)).execute {
            try {
                val font = context.contentResolver.openInputStream(Uri.parse("content://$authority/emojicompat-emoji-font"))!!
                callback.onLoaded(font.use { it.readBytes() })
            } catch (e: Throwable) {
                callback.onFailed(e)
            }
        }
    }
}

class LoaderCallback(private val callback: MetadataRepoLoaderCallback, private val executor: ThreadPoolExecutor) : MetadataRepoLoaderCallback() {
    override fun onLoaded(repo: Any) = try {
        callback.onLoaded(repo)
    } finally {
        executor.shutdown()
    }

    override fun onFailed(throwable: Throwable?) = try {
        callback.onFailed(throwable)
    } finally {
        executor.shutdown()
    }
}
