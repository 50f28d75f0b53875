// Stand-in for the component framework's deferred provider and lazy set.
package components

import inject.ValueProvider

class DeferredProvider : ValueProvider {
    @Volatile
    var delegate: ValueProvider? = EMPTY
    var handler: ((ValueProvider?) -> Unit)? = {}

    override fun get(): Any? = delegate!!.get()

    companion object {
        val EMPTY = object : ValueProvider {
            override fun get(): Any? = null
        }
    }
}

class DeferredSet {
    var values: MutableCollection<Any?>? = null
    val pendingProviders: MutableCollection<ValueProvider?> = mutableListOf()
}
