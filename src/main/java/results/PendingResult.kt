package results

typealias PendingResult = plugin.MethodResult
