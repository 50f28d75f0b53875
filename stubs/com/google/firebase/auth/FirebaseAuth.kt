// Stand-in for the Firebase sign-in service: a user per app, set by a caller, and its ID tokens.
package com.google.firebase.auth

import app.core.AppHandle
import app.tokens.TokenResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

data class FirebaseUser(val uid: String, val appName: String?, val providerId: String = "password")

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
    private val tokens = ConcurrentHashMap<String, TokenResult>()

    /**
     * The token is built locally, with no signature, and cached per uid until forceRefresh is set,
     * whereas Firebase gets signed ID tokens from its service.
     */
    fun getAccessToken(user: FirebaseUser, forceRefresh: Boolean): Task<TokenResult> {
        val cached = tokens[user.uid]
        if (cached != null && !forceRefresh) return Tasks.forResult(cached)
        val now = System.currentTimeMillis() / 1000
        val claims = mapOf("sub" to user.uid, "iat" to now, "exp" to now + 3600)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject(claims).toString()
        val token = encoder.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + encoder.encodeToString(payload.toByteArray()) + "."
        return Tasks.forResult(TokenResult(token, now, now, now + 3600, user.providerId, claims).also { tokens[user.uid] = it })
    }

    companion object {
        private val instances = ConcurrentHashMap<AppHandle, FirebaseAuth>()

        @JvmStatic fun getInstance(app: AppHandle): FirebaseAuth = instances.getOrPut(app) { FirebaseAuth() }
    }
}
