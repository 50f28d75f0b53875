// Stand-in for a serial executor: queued tasks go to the backing executor one at a time.
package executor

import java.util.concurrent.Executor

class SerialExecutor(private val backing: Executor) {
    val tasks = ArrayDeque<Runnable>()

    @Synchronized
    fun scheduleNext() {
        tasks.removeFirstOrNull()?.let(backing::execute)
    }
}
