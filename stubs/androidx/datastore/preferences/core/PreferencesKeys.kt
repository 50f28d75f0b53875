// Stand-in for the preferences store's string-set key factory.
package androidx.datastore.preferences.core

import prefs.PrefKey

fun stringSetPreferencesKey(name: String) = PrefKey(name)
