// Stand-in for EmojiCompat's metadata loader callback.
package androidx.emoji2.text

class EmojiCompat {
    abstract class MetadataRepoLoaderCallback {
        abstract fun onLoaded(repo: Any)
        abstract fun onFailed(throwable: Throwable?)
    }
}
