// Stand-in for FirebaseMessaging: the singleton and its auto-init flag.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    @JvmField val autoInit = AutoInit()

    /**
     * Only the in-memory flag changes, whereas FirebaseMessaging also persists the setting and
     * starts token sync when enabling.
     */
    fun setAutoInitEnabled(enabled: Boolean) {
        autoInit.enabled = enabled
    }

    class AutoInit {
        @Volatile var enabled = true

        fun isEnabled() = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance() = instance
    }
}
