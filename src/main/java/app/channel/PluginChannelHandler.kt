/*
 * Ties a fixed channel name to a handler that answers every method call as not implemented, while
 * holding the plugin binding and two object caches for its owner.
 */
package app.channel

import app.cache.ObjectCache
import bridge.BinaryBridge
import channel.CallHandler
import channel.MethodInvocation
import io.flutter.embedding.engine.plugins.FlutterPlugin
import plugin.CallChannel
import plugin.MethodResult

class PluginChannelHandler(
    val binding: FlutterPlugin.FlutterPluginBinding,
    val detectors: ObjectCache,
    val trackers: ObjectCache,
) : CallHandler {
    /**
     * Every call ends in notImplemented, whatever its method or arguments; the binding and caches
     * are not read here.
     */
    override fun onMethodCall(call: MethodInvocation, result: MethodResult) = result.notImplemented()

    companion object {
        // The plugin's channel name and methods are not in the sources; this name is chosen here.
        const val CHANNEL = "know_to_win/native_plugin"

        // Builds a new CallChannel under CHANNEL each time and hands the handler, null included,
        // straight to setHandler.
        @JvmStatic
        fun register(messenger: BinaryBridge, handler: PluginChannelHandler?) = CallChannel(messenger, CHANNEL).setHandler(handler)
    }
}
