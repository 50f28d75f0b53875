// Stand-in for outlined webview pigeon code (string concatenation and error callbacks).
package com.google.android.gms.internal.mlkit_vision_face_bundled

import app.transport.ChannelError

object A8 {
    fun i(a: String, b: Any?, c: String, d: String): String = a + b + c + d

    fun t(error: ChannelError, className: String, callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(error))
    }

    fun v(code: String, message: String, details: String, className: String, callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(ChannelError(code, message, details)))
    }

    fun u(code: String, message: String, details: String): Any? = Result.failure<Unit>(ChannelError(code, message, details))
}
