// Stand-in for datatransport's SynchronizationGuard: runs work under a lock.
package app.persist

import app.glue.PendingWork

interface CriticalStore {
    fun runCritical(work: PendingWork): Any?
}

class LockedStore : CriticalStore {
    override fun runCritical(work: PendingWork): Any? = synchronized(this) { work.execute() }
}
