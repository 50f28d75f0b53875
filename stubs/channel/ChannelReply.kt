// Stand-in for the Flutter embedding's BasicMessageChannel.Reply and MessageHandler.
package channel

import messaging.Reply

interface ChannelReply {
    fun handleChannelMessage(message: Any?)
}

interface ChannelMessageHandler {
    fun handleMessage(message: Any?, reply: Reply)
}
