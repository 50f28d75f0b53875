// Stand-in for the player's MediaPeriodQueue: the analytics collector it reports to.
package app.tasks

import collector.AnalyticsCollector

class PlayerBinding(val collector: AnalyticsCollector)
