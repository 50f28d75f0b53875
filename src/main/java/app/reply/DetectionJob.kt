package app.reply

typealias DetectionJob = plugin.MethodResult
