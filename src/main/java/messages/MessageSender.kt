package messages

typealias MessageSender = app.glue.BridgeChannel
