/*
 * Wraps one of two deferred jobs in a Runnable, storing a kind, a time value and two untyped slots
 * that run() casts back to their real types. Kind 0 reports an output through the player's event
 * collector and notifies listeners if that output is still the player's current one. Kind 1 asks
 * the analytics client to run a SetSessionTimeoutTask with the stored time, then completes the
 * given TaskCompletionSource with null or with the exception thrown.
 */
package analytics

import collector.OutputEvent

import com.google.android.gms.internal.measurement.SetSessionTimeoutTask
import com.google.android.gms.tasks.TaskCompletionSource

import dispatch.EventDispatcher

import events.ListenerAction

import app.analytics.AnalyticsPlugin

// Runs one of two deferred tasks, chosen by kind.
class AnalyticsTask : Runnable {
    val kind: Int
    val eventTime: Long
    val target: Any
    val payload: Any?

    constructor(dispatcher: EventDispatcher, output: Any?, eventTime: Long) {
        kind = 0; this.eventTime = eventTime; target = dispatcher; payload = output
    }

    constructor(handler: AnalyticsPlugin, eventTime: Long, source: TaskCompletionSource<*>) {
        kind = 1; this.eventTime = eventTime; target = handler; payload = source
    }

    override fun run() {
        when (kind) {
            0 -> {
                val dispatcher = target as EventDispatcher
                val player = dispatcher.listener.player
                val output = payload
                val eventCollector = player.eventCollector
                val time = eventCollector.createEventTime()
                eventCollector.sendEvent(time, 26, OutputEvent(time, output, eventTime))
                // This is an identity comparison, so listeners are notified only when the player
                // still holds this exact output object when the task runs.
                if (player.currentOutput === output) {
                    val event = ListenerAction(3)
                    player.listeners.send(26, event)
                }
                return
            }
            else -> {
                val handler = target as AnalyticsPlugin
                @Suppress("UNCHECKED_CAST")
                val source = payload as TaskCompletionSource<Any?>
                var caught: Exception? = null
                // An exception from the client or from setResult is passed to setException, so
                // whoever waits on the task gets an outcome either way.
                try {
                    val analytics = handler.analytics
                    val client = analytics.client
                    client.execute(SetSessionTimeoutTask(client, eventTime))
                    source.setResult(null)
                } catch (e: Exception) {
                    caught = e
                }
                if (caught != null) {
                    source.setException(caught)
                }
                return
            }
        }
    }
}
