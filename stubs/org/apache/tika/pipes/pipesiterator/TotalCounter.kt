// Stand-in for the pipes iterator's total counter.
package org.apache.tika.pipes.pipesiterator

interface TotalCounter {
    fun startTotalCount()
    fun getTotalCount(): TotalCountResult
}

class TotalCountResult(val totalCount: Long, val status: Status) {
    enum class Status { UNSUPPORTED, NOT_COMPLETED, COMPLETED, EXCEPTION }
}
