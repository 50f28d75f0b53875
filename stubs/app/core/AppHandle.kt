// Stand-in for FirebaseApp and FirebaseOptions: a registry of named apps.
package app.core

import java.util.Collections

data class AppOptions(val apiKey: String, val applicationId: String, val gcmSenderId: String?, val projectId: String?)

class AppHandle private constructor(val name: String?, val options: AppOptions) {
    @Volatile private var deleted = false
    @Volatile var dataCollectionEnabled = true

    fun ensureActive() = check(!deleted) { "FirebaseApp was deleted" }

    fun isDataCollectionEnabled(): Boolean {
        ensureActive()
        return dataCollectionEnabled
    }

    fun delete() {
        deleted = true
        apps.remove(name)
    }

    companion object {
        private val apps = Collections.synchronizedMap(HashMap<String?, AppHandle>())

        /**
         * Reusing a name silently replaces the entry here, whereas FirebaseApp throws that the
         * name already exists.
         */
        fun initialize(options: AppOptions, name: String = "[DEFAULT]") = AppHandle(name, options).also { apps[name] = it }

        fun byName(name: String?): AppHandle = apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
    }
}
