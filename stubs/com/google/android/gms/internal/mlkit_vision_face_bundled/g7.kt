// Stand-in for the preferences helpers getOrDefault (g7) and stringSetPreferencesKey (k6_2).
package com.google.android.gms.internal.mlkit_vision_face_bundled

import prefs.MutablePrefs
import prefs.PrefKey

object g7 {
    @JvmStatic
    fun a(store: MutablePrefs, key: PrefKey, default: Any): Any = store[key] ?: default
}

object k6_2 {
    @JvmStatic
    fun d(name: String) = PrefKey(name)
}
