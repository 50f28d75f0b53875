// Stand-in for the heartbeat storage: date sets keyed by user agent, the last used date and the fire count.
package v4

import prefs.MutablePrefs
import prefs.PrefKey

class RecordStorage {
    fun findKeyFor(store: MutablePrefs, value: String): PrefKey? =
        store.asMap().entries.firstOrNull { (it.value as? Set<*>)?.contains(value) == true }?.key

    fun removeValue(store: MutablePrefs, value: String) {
        val key = findKeyFor(store, value) ?: return
        @Suppress("UNCHECKED_CAST")
        val rest = HashSet(store[key] as Set<String?>).apply { remove(value) }
        if (rest.isEmpty()) store.remove(key) else store.putStringSet(key, rest)
    }

    companion object {
        @JvmField val lastValueKey = PrefKey("last-used-date")
        @JvmField val countKey = PrefKey("fire-count")
    }
}
