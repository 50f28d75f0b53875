// Stand-in for the messaging plugin's background executor: no Dart isolate runs here, so a background message is logged.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import android.os.Parcelable
import android.util.Log
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    fun E(intent: Intent?, latch: CountDownLatch?) {
        val message = intent?.getParcelableExtra("notification", Parcelable::class.java)
        Log.w("FLTFireBGExecutor", "No Dart isolate to handle background message: $message")
        latch?.countDown()
    }

    companion object {
        @JvmField
        val I = FlutterFirebaseMessagingBackgroundService()
    }
}
