// Stand-in for the outlined listOf of the pigeon senders.
package app.lists

object ArgsList {
    fun of(vararg items: Any?): List<Any?> = items.toList()
}
