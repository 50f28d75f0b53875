// Stand-in for the credentials controllers' cancellation check and their callback lambdas.
package controllers

import android.os.CancellationSignal
import callback.CredentialCallback

object CancellationHelper {
    fun isCancelled(signal: CancellationSignal?): Boolean = signal?.isCanceled == true
}

class CallbackTask(val callback: CredentialCallback?, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 8) {
            callback?.onError(
                Exception("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.")
            )
        }
    }
}
