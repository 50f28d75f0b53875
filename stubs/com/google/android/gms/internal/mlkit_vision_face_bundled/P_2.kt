// Stand-in for datatransport's Logging helper.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.util.Log

object P_2 {
    fun c(tag: String): String = "TransportRuntime.$tag"

    fun b(tag: String, message: String, e: Throwable) {
        val t = c(tag)
        if (Log.isLoggable(t, Log.ERROR)) Log.e(t, message, e)
    }

    fun a(tag: String, format: String, arg: Any?) {
        val t = c(tag)
        if (Log.isLoggable(t, Log.DEBUG)) Log.d(t, String.format(format, arg))
    }
}
