/*
 * Registers the app's native plugin by adding a new NativePlugin to the engine's plugin set.
 */
package io.flutter.plugins

import app.plugin.NativePlugin
import engine.AppEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(engine: AppEngine) {
        engine.plugins.add(NativePlugin())
    }
}
