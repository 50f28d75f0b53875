// Stand-in for the Flutter engine (FlutterEngine, DartExecutor, DartMessenger): in process, objects instead of bytes; a caller plays Dart.
package engine

import android.content.Context
import bridge.BinaryBridge
import io.flutter.embedding.engine.plugins.FlutterPlugin

class AppEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.messenger))

    fun destroy() = plugins.removeAll()
}

class DartExecutor {
    val messenger = DartMessenger()
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val attached = ArrayList<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        attached.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        attached.forEach { it.onDetachedFromEngine(binding) }
        attached.clear()
    }
}

class DartMessenger : BinaryBridge {
    val handlers = HashMap<String, (Any?, (Any?) -> Unit) -> Unit>()
    val sent: MutableList<Pair<String, Any?>> = ArrayList()

    override fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * The message is recorded and the reply is null at once, whereas Flutter's DartMessenger
     * passes the message to Dart and replies later with Dart's answer.
     */
    override fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?) {
        sent.add(channel to message)
        reply?.invoke(null)
    }

    fun handleMessageFromDart(channel: String, message: Any?, reply: (Any?) -> Unit) {
        handlers[channel]?.invoke(message, reply) ?: reply(null)
    }
}
