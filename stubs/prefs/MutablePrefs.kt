// Stand-in for the preferences store's editable preferences (MutablePreferences), its keys and a read with a default.
package prefs

data class PrefKey(val name: String)

fun getOrDefault(store: MutablePrefs, key: PrefKey, default: Any): Any = store[key] ?: default

class MutablePrefs {
    private val values = LinkedHashMap<PrefKey, Any>()

    fun asMap(): Map<PrefKey, Any> = values.toMap()

    operator fun get(key: PrefKey): Any? = values[key]

    fun put(key: PrefKey, value: Any) {
        values[key] = value
    }

    fun putStringSet(key: PrefKey, value: Set<String?>) {
        values[key] = value.toSet()
    }

    fun remove(key: PrefKey) {
        values.remove(key)
    }
}
