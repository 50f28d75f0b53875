// Stand-in for the Firebase auth plugin's error mapping (FlutterFirebaseAuthPluginException).
package io.flutter.plugins.firebase.auth

import app.transport.ChannelError

object FlutterFirebaseAuthPluginException {
    fun noUser(): Throwable = ChannelError("NO_CURRENT_USER", "No user currently signed in.", null)

    fun parserExceptionToFlutter(e: Exception): Throwable {
        val cause = e.cause ?: e
        return ChannelError((cause as? ChannelError)?.code ?: "UNKNOWN", cause.message, null)
    }
}
