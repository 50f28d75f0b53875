// Stand-in for the messaging plugin's background service and its executor: no Dart isolate runs here, so a background message is logged.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import android.os.Parcelable
import android.util.Log
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundExecutor {
    /**
     * This stub only logs the message and counts the latch down, where the messaging plugin hands
     * the message to its Dart background isolate.
     */
    fun executeDartCallbackInBackgroundIsolate(intent: Intent?, latch: CountDownLatch?) {
        val message = intent?.getParcelableExtra("notification", Parcelable::class.java)
        Log.w("FLTFireBGExecutor", "No Dart isolate to handle background message: $message")
        latch?.countDown()
    }
}

class FlutterFirebaseMessagingBackgroundService {
    companion object {
        @JvmField
        val flutterBackgroundExecutor = FlutterFirebaseMessagingBackgroundExecutor()
    }
}
