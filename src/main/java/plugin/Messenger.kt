package plugin

typealias Messenger = bridge.BinaryBridge
