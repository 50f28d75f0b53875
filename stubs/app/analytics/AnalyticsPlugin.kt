// Stand-in for the analytics plugin and its analytics instance, which wraps the measurement client.
package app.analytics

import com.google.android.gms.internal.measurement.MeasurementClient

class Analytics(@JvmField val client: MeasurementClient)

class AnalyticsPlugin(client: MeasurementClient = MeasurementClient()) {
    val analytics = Analytics(client)
}
