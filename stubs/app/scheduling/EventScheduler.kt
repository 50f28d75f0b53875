// Stand-in for datatransport's DefaultScheduler: backends by name, a guard, an in-memory event store and upload list.
package app.scheduling

import app.common.EventDestination
import app.persist.LockedStore
import java.util.logging.Logger

class EventScheduler(val backendRegistry: Map<String?, Any?>, val guard: Any? = LockedStore()) {
    val events = mutableListOf<Pair<EventDestination, Any?>>()
    val uploads = mutableListOf<Pair<EventDestination, Int>>()

    companion object {
        val LOGGER: Logger = Logger.getLogger(EventScheduler::class.java.name)
    }
}
