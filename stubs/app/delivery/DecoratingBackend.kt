// Stand-in for datatransport's TransportBackend: decorates an event with the device's metadata.
package app.delivery

import android.os.Build
import app.common.EventInternal

interface DecoratingBackend {
    fun decorate(event: EventInternal): Any? =
        event.copy(metadata = event.metadata + mapOf("sdk-version" to "${Build.VERSION.SDK_INT}", "model" to "${Build.MODEL}"))
}
