// Stand-in for the measurement SDK's client: runs its tasks in place and holds the user id and session timeout.
package com.google.android.gms.internal.measurement

open class MeasurementClient {
    @Volatile var userId: String? = null
    @Volatile var timeoutMs: Long = 1_800_000L

    open fun execute(task: MeasurementTask) = task.run()
}

abstract class MeasurementTask : Runnable

class SetSessionTimeoutTask(private val client: MeasurementClient, private val millis: Long) : MeasurementTask() {
    override fun run() {
        client.timeoutMs = millis
    }
}
