// Stand-in for the measurement client's set-user-id task.
package com.google.android.gms.internal.measurement

class SetUserIdTask(private val client: MeasurementClient, private val userId: String?, private val kind: Int) : MeasurementTask() {
    override fun run() {
        client.userId = userId
    }
}
