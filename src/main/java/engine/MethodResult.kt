package engine

typealias MethodResult = plugin.MethodResult
