// Stand-in for the embedding's generated-plugin registration.
package io.flutter.embedding.engine.plugins.util

import engine.AppEngine
import io.flutter.plugins.GeneratedPluginRegistrant

object GeneratedPluginRegister {
    /**
     * Failures propagate here; the embedding logs them.
     */
    @JvmStatic
    fun registerGeneratedPlugins(engine: AppEngine) = GeneratedPluginRegistrant.registerWith(engine)
}
