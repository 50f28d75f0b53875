// Stand-in for the Firebase auth plugin's token parsing (PigeonParser).
package io.flutter.plugins.firebase.auth

import app.tokens.TokenResult

object PigeonParser {
    fun parseTokenResult(result: TokenResult): Any? = mapOf(
        "token" to result.token,
        "authTimestamp" to result.authTimestamp * 1000,
        "issuedAtTimestamp" to result.issuedAtTimestamp * 1000,
        "expirationTimestamp" to result.expirationTimestamp * 1000,
        "claims" to result.claims,
        "signInProvider" to result.signInProvider
    )
}
