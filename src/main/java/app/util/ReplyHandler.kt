package app.util

typealias ReplyHandler = callbacks.PostMessageReply
