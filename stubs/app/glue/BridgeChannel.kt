// Stand-in for the Flutter embedding's BasicMessageChannel.
package app.glue

import app.transport.ProxyApiCodec
import bridge.BinaryBridge
import channel.ChannelReply

class BridgeChannel(
    private val messenger: BinaryBridge,
    private val name: String,
    private val codec: ProxyApiCodec,
    private val taskQueue: Any?
) {
    fun send(message: Any?, reply: ChannelReply?) {
        messenger.send(name, codec.encode(message)) { reply?.handleChannelMessage(codec.decode(it)) }
    }
}
