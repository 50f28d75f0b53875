// Stand-in for EmojiCompat's DefaultEmojiCompatConfig.
package androidx.emoji2.text

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import app.emoji.EmojiConfig
import app.emoji.FontLoader

object DefaultEmojiCompatConfig {
    fun create(context: Context): EmojiConfig? {
        // Unlike the library, which also checks the provider's signing certificates, any system
        // provider is accepted here.
        val provider = context.packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .firstOrNull { it.providerInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }?.providerInfo ?: return null
        return EmojiConfig(FontLoader(context, provider.authority))
    }
}
