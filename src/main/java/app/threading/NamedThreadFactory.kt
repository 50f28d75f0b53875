/*
 * Creates daemon threads named dispatch-kind-n, with n counting from 1 per factory, so they never
 * keep the JVM alive.
 */
package app.threading

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory(val kind: Int) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(r: Runnable) = Thread(r, "dispatch-$kind-${count.incrementAndGet()}").apply { isDaemon = true }
}
