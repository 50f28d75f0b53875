// Stand-in for Firebase's GetTokenResult: the token, its times in seconds, the provider and the claims.
package app.tokens

class TokenResult(
    val token: String,
    val authTimestamp: Long,
    val issuedAtTimestamp: Long,
    val expirationTimestamp: Long,
    val signInProvider: String?,
    val claims: Map<String, Any?>
)
