package flutter.channel

import handlers.ResultHandler

class ResultRunnable(val delegate: ResultHandler, val kind: Int) : Runnable {
    override fun run() = delegate.notImplemented()
}
