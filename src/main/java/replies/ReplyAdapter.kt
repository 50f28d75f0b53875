package replies

typealias ReplyAdapter = app.transport.ReplyAdapter
