/*
 * Runnable that casts its target to MainThreadResult and answers notImplemented to that result's
 * delegate.
 */
package dispatch

import flutter.channel.MainThreadResult

class PostedTask(val target: Any?, val kind: Int) : Runnable {
    override fun run() = (target as MainThreadResult).delegate.notImplemented()
}
