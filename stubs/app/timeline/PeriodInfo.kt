// Stand-in for media3's Timeline.Period, the tracker's scratch period.
package app.timeline

class PeriodInfo {
    var uid: Any? = null
}
