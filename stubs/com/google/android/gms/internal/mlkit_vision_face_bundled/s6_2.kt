// Stand-in for EmojiCompat's DefaultEmojiCompatConfig and its loader callback.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import app.emoji.EmojiConfig
import app.emoji.FontLoader

abstract class t6_2 {
    abstract fun onLoaded(repo: Any)
    abstract fun a(throwable: Throwable?)
}

object s6_2 {
    fun a(context: Context): EmojiConfig? {
        val provider = context.packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .firstOrNull { it.providerInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }?.providerInfo ?: return null
        return EmojiConfig(FontLoader(context, provider.authority))
    }
}
