// Stand-in for the component framework's Provider.
package inject

interface ValueProvider {
    fun get(): Any?
}
