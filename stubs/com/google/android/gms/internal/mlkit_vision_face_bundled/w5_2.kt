// Stand-in for the Firebase auth plugin's error mapping and token parsing (FlutterFirebaseAuthPluginException, PigeonParser).
package com.google.android.gms.internal.mlkit_vision_face_bundled

import app.tokens.TokenResult
import app.transport.ChannelError

object w5_2 {
    fun b(): Throwable = ChannelError("NO_CURRENT_USER", "No user currently signed in.", null)

    fun c(e: Exception): Throwable {
        val cause = e.cause ?: e
        return ChannelError((cause as? ChannelError)?.code ?: "UNKNOWN", cause.message, null)
    }
}

object y5_2 {
    fun h(result: TokenResult): Any? = mapOf(
        "token" to result.token,
        "authTimestamp" to result.authTimestamp * 1000,
        "issuedAtTimestamp" to result.issuedAtTimestamp * 1000,
        "expirationTimestamp" to result.expirationTimestamp * 1000,
        "claims" to result.claims,
        "signInProvider" to result.signInProvider
    )
}
