// Stand-in for the component framework's events.
package events

class Event(val type: Class<*>, val payload: Any?)

interface EventHandler {
    fun handle(event: Event?)
}
