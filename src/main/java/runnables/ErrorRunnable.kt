/*
 * Runnable that delivers a stored error code, message and details to a MainThreadResult's delegate
 * on whichever thread runs it.
 */
package runnables

import flutter.channel.MainThreadResult

class ErrorRunnable(
    val target: MainThreadResult,
    val code: String,
    val message: String?,
    val details: Any?,
    val kind: Int,
) : Runnable {
    override fun run() = target.delegate.error(code, message, details)
}
