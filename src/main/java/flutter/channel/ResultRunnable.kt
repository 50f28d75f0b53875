/*
 * Runnable that forwards notImplemented to the wrapped result on whatever thread runs it.
 */
package flutter.channel

import plugin.MethodResult

class ResultRunnable(val delegate: MethodResult, val kind: Int) : Runnable {
    override fun run() = delegate.notImplemented()
}
