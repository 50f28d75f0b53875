package app.channel

typealias ChannelCall = channel.MethodInvocation
