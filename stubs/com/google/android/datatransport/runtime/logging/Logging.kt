// Stand-in for datatransport's Logging helper.
package com.google.android.datatransport.runtime.logging

import android.util.Log

object Logging {
    fun getTag(tag: String): String = "TransportRuntime.$tag"

    fun e(tag: String, message: String, e: Throwable) {
        val t = getTag(tag)
        if (Log.isLoggable(t, Log.ERROR)) Log.e(t, message, e)
    }

    fun d(tag: String, format: String, arg: Any?) {
        val t = getTag(tag)
        if (Log.isLoggable(t, Log.DEBUG)) Log.d(t, String.format(format, arg))
    }
}
