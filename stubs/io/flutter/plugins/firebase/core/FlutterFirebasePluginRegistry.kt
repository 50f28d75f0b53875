// Stand-in for the Firebase core plugin registry: each registered plugin's constants for an app, by channel name.
package io.flutter.plugins.firebase.core

import app.core.AppHandle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

object FlutterFirebasePluginRegistry {
    val plugins = ConcurrentHashMap<String, (AppHandle) -> Any?>()

    /**
     * This stub works out each plugin's constants at once on the calling thread and returns an
     * already-completed Task, while the Firebase core plugin waits on each plugin's own Task on a
     * background executor.
     */
    fun getPluginConstantsForFirebaseApp(app: AppHandle): Task<Map<String, Any?>> =
        Tasks.forResult(plugins.mapValues { it.value(app) })
}
