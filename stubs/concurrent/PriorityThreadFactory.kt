// Stand-in for a priority thread factory and a resolvable future.
package concurrent

import android.os.StrictMode
import java.util.concurrent.CompletableFuture

class PriorityThreadFactory(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?)

class ResolvableTask : CompletableFuture<Any?>() {
    fun set(value: Any?) = complete(value)

    fun setException(e: Throwable) = completeExceptionally(e)
}
