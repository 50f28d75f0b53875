/*
 * Exercises DispatchRunnable, one runnable whose first argument, a kind number, picks which job it
 * does with the other two arguments. Each test builds it for one kind and runs it in one of four
 * ways: directly, on a new thread, posted to the Robolectric main looper, or on an executor. It
 * then asserts the side effect on real Android classes or on the stubbed library classes. The
 * helpers share the paused main looper, which only runs posted work when idle() drains it. For
 * that reason, polling and posting always idle it.
 */
package flutter.channel

import android.content.Intent
import android.media.AudioRecord
import android.media.MediaFormat
import android.os.*
import android.os.Looper.getMainLooper
import androidx.fragment.app.*
import app.transport.*
import audio.RecordState
import bytestream.ByteStreamHandler
import com.razorpay.razorpay_flutter.RazorpayDelegate
import components.*
import concurrent.PriorityThreadFactory
import encoder.*
import engine.DartMessenger
import events.*
import executor.SerialExecutor
import holders.StateHolder
import host.HostCallback
import inject.ValueProvider
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.*
import org.apache.tika.pipes.pipesiterator.TotalCountResult.Status.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import plugin.StreamSink
import recorder.*
import statestream.StateStreamHandler
import tasks.TaskHolder
import java.io.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class DDispatchRunnableTest {
    // The kind fixes the job, and t and a must be the types that job expects, such as a stream and
    // an output stream for kind 2.
    private fun dr(k: Int, t: Any?, a: Any?) = DispatchRunnable(k, t, a)
    private fun idle() = shadowOf(getMainLooper()).idle()
    // Idling right after posting means the runnable has already run when post returns, so the next
    // assertion sees its effect.
    private fun post(r: Runnable) = Handler(getMainLooper()).post(r).also { idle() }
    // The 5-second join bounds a hung runnable: the test then goes on and fails on its assertions
    // instead of blocking forever.
    private fun thread(r: Runnable) = Thread(r).apply { start(); join(5000) }
    private fun provider(v: Any?) = object : ValueProvider { override fun get() = v }
    // Polls every 2 ms for up to 5 seconds and idles the main looper on each pass, so work the
    // runnable posts there can make the condition true. The final assertTrue fails the test on
    // timeout.
    private fun until(c: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!c() && System.currentTimeMillis() < end) { idle(); Thread.sleep(2) }
        assertTrue(c())
    }
    // Successes are stored as the bare event and errors as a three-element list [code, message,
    // details], so later maps can tell them apart with `as? List<*>`.
    private fun sink(out: MutableList<Any?>) = object : StreamSink {
        override fun success(event: Any?) { out += event }
        override fun error(code: String, message: String?, details: Any?) { out.add(listOf(code, message, details)) }
        override fun endOfStream() {}
    }

    // Kind 1 must count the latch down and write exactly one log line under FLTFireBGExecutor that
    // contains the bundle's contents.
    @Test fun backgroundMessage() {
        val latch = CountDownLatch(1)
        post(dr(1, Intent().putExtra("notification", Bundle().apply { putString("title", "hi") }), latch))
        assertEquals(0, latch.count)
        assertTrue(ShadowLog.getLogsForTag("FLTFireBGExecutor").single().msg.contains("title=hi"))
    }

    // 100,000 bytes whose values wrap every 256 make the copy span many reads, and any reordering
    // or loss would show in the array comparison.
    @Test fun streamCopy() {
        val data = ByteArray(100_000) { it.toByte() }
        val out = ByteArrayOutputStream()
        thread(dr(2, ByteArrayInputStream(data), out))
        assertArrayEquals(data, out.toByteArray())
        val err = ByteArrayOutputStream()
        val old = System.err
        // A failing read must be reported on System.err as "ERROR: boom" rather than thrown. The
        // finally restores the real stream even if the thread call throws.
        System.setErr(PrintStream(err, true))
        try { thread(dr(2, object : InputStream() { override fun read(): Int = throw IOException("boom") }, out)) } finally { System.setErr(old) }
        assertTrue(err.toString().contains("ERROR: boom"))
    }

    @Test fun paymentDelegate() {
        val d = RazorpayDelegate()
        post(dr(3, d, "order_1"))
        assertEquals("order_1", d.pending)
    }

    // Kind 4 is posted while the activity is not yet created, so the dispatcher stays null. Only
    // c.create() fires the lifecycle's create event that hands over onBackInvokedDispatcher.
    @Test fun backDispatcherObserver() {
        val c = Robolectric.buildActivity(A_2::class.java)
        val cb = HostCallback()
        post(dr(4, c.get(), cb))
        assertNull(cb.dispatcher)
        c.create()
        assertSame(c.get().onBackInvokedDispatcher, cb.dispatcher)
    }

    @Test fun stateHandOff() {
        val l = I_2()
        dr(5, StateHolder("s"), l).run()
        assertEquals("s", l.state)
    }

    // The first post, before p is registered with the instance manager, must send nothing. After
    // addInstance(7, p), the message carries the identifier as a Long, 7L, followed by the text.
    @Test fun jsPostMessage() {
        val m = DartMessenger()
        val reg = ProxyApiRegistrar(m)
        val p = JsChannelProxy(ProxyApi(reg), "ch")
        post(dr(6, p, "hi"))
        assertTrue(m.sent.isEmpty())
        reg.instanceManager.addInstance(7, p)
        post(dr(6, p, "hi"))
        assertEquals(listOf("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage" to listOf(7L, "hi")), m.sent)
    }

    @Test fun serialStep() {
        val ran = mutableListOf<Int>()
        // The executor runs each task inline. Each kind-7 runnable runs its task and then calls
        // scheduleNext, so all three run in order.
        val ex = SerialExecutor { it.run() }
        listOf(Runnable { ran += 1 }, Runnable { ran += 2; error("x") }, Runnable { ran += 3 }).forEach { ex.tasks.add(dr(7, ex, it)) }
        // The second task's error escapes scheduleNext, yet task 3 still runs, which gives ran =
        // [1, 2, 3]. Scheduling the next task must therefore happen even when a task throws.
        assertThrows(IllegalStateException::class.java) { ex.scheduleNext() }
        assertEquals(listOf(1, 2, 3), ran)
    }

    @Test fun deferredProvideAndSet() {
        val p = DeferredProvider()
        val v = provider(42)
        var seen: ValueProvider? = null
        p.handler = { seen = it }
        dr(8, p, v).run()
        assertSame(v, seen)
        assertEquals(42, p.get())
        // Kind 8 hands the provider over only once; a second provider fails with exactly this
        // message.
        assertEquals("provide() can be called only once.", assertThrows(IllegalStateException::class.java) { dr(8, p, provider(1)).run() }.message)
        val s = DeferredSet()
        val q = provider("a")
        dr(9, s, q).run()
        // While values is unset, kind 9 only queues the provider. Once a list is set, the
        // provider's value "a" is added to it. A null provider throws NullPointerException.
        assertEquals(listOf(q), s.pendingProviders)
        s.values = mutableListOf()
        dr(9, s, q).run()
        assertEquals(listOf("a"), s.values)
        assertThrows(NullPointerException::class.java) { dr(9, s, null).run() }
    }

    @Test fun eventDelivery() {
        var got: Event? = null
        val h = object : EventHandler { override fun handle(event: Event?) { got = event } }
        val e = Event(String::class.java, "p")
        val ex = Executors.newSingleThreadExecutor()
        // The entry pairs the handler with the executor that delivers to it. get() waits for the
        // submitted runnable before got is checked.
        ex.submit(dr(10, mapOf(h to ex).entries.first(), e)).get()
        assertSame(e, got)
    }

    @Test fun priorityThread() {
        val policy = StrictMode.ThreadPolicy.Builder().detectAll().build()
        var seen = listOf<Any>()
        thread(dr(12, PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, policy), Runnable {
            seen = listOf(Process.getThreadPriority(Process.myTid()), StrictMode.getThreadPolicy().toString())
        }))
        // Policies are compared through toString(), and the priority is read inside the new
        // thread, so both reflect what kind 12 applied before running the inner runnable.
        assertEquals(listOf(Process.THREAD_PRIORITY_BACKGROUND, policy.toString()), seen)
    }

    @Test fun callableToFuture() {
        val ok = TaskHolder()
        dr(13, Callable { 5 }, ok).run()
        assertEquals(5, ok.source.get())
        val bad = TaskHolder()
        val e = IOException("x")
        dr(13, Callable { throw e }, bad).run()
        // A Callable's Exception must fail the task source, and get() wraps it in
        // ExecutionException with the same cause.
        assertSame(e, assertThrows(ExecutionException::class.java) { bad.source.get() }.cause)
        val err = TaskHolder()
        // An Error is not captured: it propagates out of run() and leaves the source incomplete.
        assertThrows(AssertionError::class.java) { dr(13, Callable { throw AssertionError() }, err).run() }
        assertFalse(err.source.isDone)
    }

    @Test fun encoderQueue() {
        val f = File.createTempFile("enc", ".m4a")
        val pcm = ByteArray(2000) { (it * 7).toByte() }
        val w = SampleWriter(MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1), f.path) {}
        dr(14, w, EncodedSample(pcm)).run()
        // Before start, kind 14 only queues the sample.
        assertEquals(1, w.pendingSamples.size)
        w.start()
        w.stop()
        assertArrayEquals(pcm, f.readBytes())
        // After stop, a new sample is not queued, so pendingSamples stays empty.
        dr(14, w, EncodedSample(pcm)).run()
        assertTrue(w.pendingSamples.isEmpty())
    }

    @Test fun processStdin() {
        val p = ProcessBuilder("cat").start()
        thread(dr(16, p, ByteArrayInputStream("hello".toByteArray())))
        // Closing cat's stdin here lets it reach end of input, so readBytes returns the echoed
        // "hello".
        p.outputStream.close()
        assertEquals("hello", p.inputStream.readBytes().decodeToString())
    }

    @Test fun totalCountPolling() {
        var left = 2
        var started = false
        val c = object : TotalCounter {
            override fun startTotalCount() { started = true }
            // The arguments are evaluated before left--, so the calls give (0, NOT_COMPLETED), (1,
            // NOT_COMPLETED) and then (2, COMPLETED). Kind 17 must poll until COMPLETED and
            // forward every result.
            override fun getTotalCount() = TotalCountResult(2L - left, if (left-- > 0) NOT_COMPLETED else COMPLETED)
        }
        val seen = CopyOnWriteArrayList<TotalCountResult>()
        val a = AsyncProcessor().apply { totalCountListener = { seen += it } }
        // The thread is a daemon so that a poll loop that never ends cannot keep the JVM alive
        // after the 5-second join.
        Thread(dr(17, a, c)).apply { isDaemon = true; start(); join(5000) }
        assertTrue(started)
        assertEquals(listOf(NOT_COMPLETED, NOT_COMPLETED, COMPLETED), seen.map { it.status })
        assertEquals(2L, seen.last().totalCount)
    }

    @Test fun audioRecording() {
        val pcm = ByteArray(6000) { (Math.sin(it / 5.0) * 100).toInt().toByte() }
        var pos = 0
        val src = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                val k = minOf(n, pcm.size - pos)
                System.arraycopy(pcm, pos, b, off, k)
                pos += k
                // Once the PCM runs out, each read returns 0 after a 2 ms sleep, so the recording
                // loop does not spin.
                if (k == 0) Thread.sleep(2)
                return k
            }
        }
        ShadowAudioRecord.setSourceProvider { src }
        val f = File.createTempFile("rec", ".m4a")
        val states = mutableListOf<Any?>()
        val t = RecordThread(RecordConfig(f.path, "audio/mp4a-latm", 16000, 1, 1), RecordListener(StateStreamHandler().apply { eventSink = sink(states) }))
        val ready = CountDownLatch(1)
        Executors.newSingleThreadExecutor().execute(dr(18, t, ready))
        // The latch is counted down once recording has started, before any bytes are asserted.
        assertTrue(ready.await(5, TimeUnit.SECONDS))
        until { pos == pcm.size }
        t.paused.set(true)
        until { 0 in states }
        t.recording = false
        // The release wakes the thread blocked while paused; without it, clearing recording alone
        // would never let the loop finish.
        t.pauseSemaphore.release()
        until { 2 in states }
        // PAUSE arrives as 0, as chunkAndStateStreams also shows, between the first and last state
        // events.
        assertEquals(listOf(1, 0, 2), states)
        assertNull(t.reader)
        assertArrayEquals(pcm, f.readBytes())

        val failed = mutableListOf<Any?>()
        // Only the last config value differs from the good run. With it, the error code "-1" comes
        // first, then state 2, and the latch is still counted down.
        val bad = RecordThread(RecordConfig(f.path, "audio/mp4a-latm", 16000, 1, 999), RecordListener(StateStreamHandler().apply { eventSink = sink(failed) }))
        val latch = CountDownLatch(1)
        dr(18, bad, latch).run()
        idle()
        assertEquals(0, latch.count)
        assertEquals(listOf("-1", 2), failed.map { (it as? List<*>)?.first() ?: it })

        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
        } }
        val dead = mutableListOf<Any?>()
        val lost = RecordThread(RecordConfig(f.path, "audio/mp4a-latm", 16000, 1, 1), RecordListener(StateStreamHandler().apply { eventSink = sink(dead) }))
        thread(dr(18, lost, CountDownLatch(1)))
        idle()
        // ERROR_DEAD_OBJECT from the reader makes the thread report "-1" after state 1 and then
        // end with 2.
        assertEquals(listOf(1, "-1", 2), dead.map { (it as? List<*>)?.first() ?: it })
    }

    @Test fun chunkAndStateStreams() {
        val out = mutableListOf<Any?>()
        val b = ByteStreamHandler()
        val s = StateStreamHandler()
        val e = Exception("bad")
        val bytes = byteArrayOf(1)
        val jobs = listOf(dr(19, b, bytes), dr(20, s, RecordState.PAUSE), dr(21, s, e))
        // The first posts happen before any listener or sink is attached, so they must emit
        // nothing. Only the second round reaches out.
        jobs.forEach { post(it) }
        b.onListen(null, sink(out))
        s.eventSink = sink(out)
        jobs.forEach { post(it) }
        // Bytes pass through unchanged, PAUSE becomes 0, and the exception becomes error "-1" with
        // its message and the exception itself.
        assertEquals(listOf(bytes, 0, listOf("-1", "bad", e)), out)
    }
}
