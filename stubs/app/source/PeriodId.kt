// Stand-in for media3's MediaPeriodId, MediaLoadData and MediaSourceEventListener.
package app.source

data class PeriodId(val periodUid: Any, val windowSequenceNumber: Long = -1)

data class LoadData(val dataType: Int, val trackType: Int)

interface SourceEventListener {
    fun onMediaDataReported(windowIndex: Int, periodId: PeriodId?, loadData: LoadData?)
}
