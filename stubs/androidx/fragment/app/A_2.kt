// Stand-in for androidx's ComponentActivity with its lifecycle, and for an androidx state listener (I_2).
package androidx.fragment.app

import android.app.Activity
import android.os.Bundle
import observers.CallbackObserver

open class A_2 : Activity() {
    val lifecycle = ActivityLifecycle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.create()
    }
}

/**
 * Only a create event exists here, unlike androidx Lifecycle, which also delivers start, resume,
 * pause, stop and destroy.
 */
class ActivityLifecycle {
    private val observers = mutableListOf<CallbackObserver>()
    private var created = false

    fun a(observer: CallbackObserver) {
        observers.add(observer)
        if (created) observer.onCreate()
    }

    fun create() {
        created = true
        observers.forEach { it.onCreate() }
    }
}

class I_2 {
    var state: Any? = null

    fun a(value: Any?) {
        state = value
    }
}
