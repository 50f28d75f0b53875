// Stand-in for Tika's Metadata: a multi-valued map of names to values.
package org.apache.tika.metadata

class Metadata {
    private val values = LinkedHashMap<String, MutableList<String>>()

    fun add(name: String, value: String) {
        values.getOrPut(name) { mutableListOf() } += value
    }

    fun get(name: String): String? = values[name]?.firstOrNull()

    fun getValues(name: String): Array<String> = values[name]?.toTypedArray() ?: emptyArray()

    fun names(): Array<String> = values.keys.toTypedArray()
}
