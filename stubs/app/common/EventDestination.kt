// Stand-in for datatransport's TransportContext, EventInternal and TransportScheduleCallback.
package app.common

data class EventDestination(val backendName: String?)

data class EventInternal(val transportName: String, val payload: Any?, val metadata: Map<String, String> = emptyMap())

fun interface TransportScheduleCallback {
    fun onSchedule(error: Exception?)
}
