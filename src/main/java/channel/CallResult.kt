package channel

typealias CallResult = plugin.MethodResult
