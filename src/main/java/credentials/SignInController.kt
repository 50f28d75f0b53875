/*
 * Holds the shared state of a sign-in flow: the context, a callback, cancellation signal and
 * executor set later, and a main-thread CallbackReceiver built with this controller.
 */
package credentials

import android.content.Context
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper

import base.BaseController

import callback.CredentialCallback

import receivers.CallbackReceiver

import java.util.concurrent.Executor

class SignInController(val context: Context) : BaseController() {
    var callback: CredentialCallback? = null
    var cancellationSignal: CancellationSignal? = null
    var executor: Executor? = null
    val mainHandler = CallbackReceiver(this, Handler(Looper.getMainLooper()), 2)
}
