// Stand-in for the Firebase core Flutter plugin and its pigeon messages.
package app.corebridge

import app.core.AppOptions
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry

data class OptionsMessage(val apiKey: String, val appId: String, val messagingSenderId: String?, val projectId: String?)

class AppMessage {
    var name: String? = null
    var options: OptionsMessage? = null
    var dataCollectionEnabled: Boolean? = null
    var pluginConstants: Map<String, Any?>? = null
}

class AppRegistryPlugin {
    companion object {
        val registry: Any? = FlutterFirebasePluginRegistry

        fun toOptionsMessage(options: AppOptions) =
            OptionsMessage(options.apiKey, options.applicationId, options.gcmSenderId, options.projectId)
    }
}
