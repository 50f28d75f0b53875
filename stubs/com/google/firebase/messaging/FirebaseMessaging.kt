// Stand-in for FirebaseMessaging: the singleton and its auto-init flag.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    @JvmField val e = AutoInit()

    fun i(enabled: Boolean) {
        e.enabled = enabled
    }

    class AutoInit {
        @Volatile var enabled = true

        fun b() = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun c() = instance
    }
}
