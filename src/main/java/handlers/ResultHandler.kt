package handlers

typealias ResultHandler = plugin.MethodResult
