// Stand-in for media3's MediaSourceEventListener.EventDispatcher: the window and period events are reported for.
package app.events

import app.source.PeriodId

class EventDispatcher(@Volatile var windowIndex: Int, @Volatile var periodId: PeriodId?)
