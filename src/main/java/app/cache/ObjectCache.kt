/*
 * A mutable untyped map tagged with an integer kind, filled and emptied directly by whoever holds
 * it.
 */
package app.cache

class ObjectCache(val kind: Int) {
    val items = HashMap<Any?, Any?>()
}
