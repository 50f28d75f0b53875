/*
 * Flutter plugin entry point. On attach it builds a channel handler around two caches that the
 * plugin owns and registers it on the engine's messenger. On detach it registers null and empties
 * both caches.
 */
package app.plugin

import android.annotation.TargetApi
import app.cache.ObjectCache
import app.channel.PluginChannelHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin

@TargetApi(21)
class NativePlugin : FlutterPlugin {
    private val detectorCache = ObjectCache(0)

    private val trackerCache = ObjectCache(1)

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val channelHandler = PluginChannelHandler(flutterPluginBinding, detectorCache, trackerCache)
        PluginChannelHandler.register(flutterPluginBinding.binaryMessenger, channelHandler)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        PluginChannelHandler.register(binding.binaryMessenger, null)
        // The caches live as long as the plugin object, so clearing them here leaves them empty
        // for any later attach.
        detectorCache.items.clear()
        trackerCache.items.clear()
    }
}
