// Stand-in for the webview pigeon's ProxyApiRegistrar, base codec, InstanceManager, PigeonApi and AndroidWebKitError.
package app.transport

import bridge.BinaryBridge
import channel.ChannelReply
import java.util.IdentityHashMap

class ChannelError(val code: String, val errorMessage: String?, val details: Any?) : Throwable(errorMessage)

interface CallbackHolder {
    val callback: (Result<Unit>) -> Unit
}

class InstanceManager {
    private val instances = HashMap<Long, Any>()
    private val identifiers = IdentityHashMap<Any, Long>()
    /**
     * Host-created identifiers start at 65536, as in the pigeon InstanceManager, but this stub
     * holds strong references, so instances are never collected or reported as released.
     */
    private var nextIdentifier = 65536L

    fun addInstance(identifier: Long, instance: Any) {
        require(identifier >= 0)
        require(identifier !in instances) { "Identifier has already been added: $identifier" }
        instances[identifier] = instance
        identifiers[instance] = identifier
    }

    /**
     * An instance that was already added gets a second identifier here, whereas the pigeon
     * InstanceManager rejects it as already added.
     */
    fun addHostCreatedInstance(instance: Any): Long {
        while (nextIdentifier in instances) nextIdentifier++
        addInstance(nextIdentifier, instance)
        return nextIdentifier
    }

    fun containsInstance(instance: Any?): Boolean = instance != null && identifiers.containsKey(instance)

    fun getIdentifier(instance: Any?): Long? = if (instance == null) null else identifiers[instance]

    fun getInstance(identifier: Long): Any? = instances[identifier]
}

class ProxyApiCodec(private val instanceManager: InstanceManager) {
    fun encode(message: Any?): Any? = when (message) {
        null, is String, is Number, is Boolean, is ByteArray, is Enum<*> -> message
        is List<*> -> message.map { encode(it) }
        is Map<*, *> -> message.entries.associate { encode(it.key) to encode(it.value) }
        else -> instanceManager.getIdentifier(message) ?: instanceManager.addHostCreatedInstance(message)
    }

    /**
     * Returns the message unchanged, whereas the real codec turns an instance identifier back into
     * its instance.
     */
    fun decode(message: Any?): Any? = message
}

class ProxyApiRegistrar(val messenger: BinaryBridge) {
    val instanceManager = InstanceManager()

    fun codec(): ProxyApiCodec = ProxyApiCodec(instanceManager)
}

open class ProxyApi(val registrar: ProxyApiRegistrar) {
    val bridge: ProxyApiRegistrar
        get() = registrar
}

class ProxyApiInstance(val api: ProxyApi)

class ReplyAdapter(private val callback: (Result<Unit>) -> Unit, private val kind: Int) : ChannelReply {
    override fun handleChannelMessage(message: Any?) {
        if (message is List<*>) {
            if (message.size > 1) {
                callback(Result.failure(ChannelError(message[0] as String, message[1] as String?, message[2])))
            } else {
                callback(Result.success(Unit))
            }
            return
        }
        val channel = when (kind) {
            6 -> "WebViewClient.onReceivedClientCertRequest"
            7 -> "WebViewClient.requestLoading"
            else -> "JavaScriptChannel.postMessage"
        }
        val name = "dev.flutter.pigeon.webview_flutter_android.$channel"
        callback(Result.failure(ChannelError("channel-error", "Unable to establish connection on channel: '$name'.", "")))
    }
}
