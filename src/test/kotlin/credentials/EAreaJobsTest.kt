/*
 * Checks jobs reached through AnalyticsTask and BranchingAction, whose arguments choose the work,
 * plus MediaMuxerWriter's rules around start and stop. Each test runs one job on the main looper,
 * on an executor or directly, then inspects listeners, completion sources, the output file,
 * started intents or the preferences map.
 */
package credentials

import analytics.AnalyticsTask
import android.app.*
import android.content.*
import android.media.*
import android.os.*
import androidx.credentials.playservices.controllers.identityauth.HiddenActivity
import app.media.MediaMuxerWriter
import auth.SignInResult
import callback.CredentialCallback
import collector.*
import com.google.android.gms.internal.measurement.*
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.google.android.gms.tasks.TaskCompletionSource
import dispatch.EventDispatcher
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import player.*
import app.analytics.AnalyticsPlugin
import prefs.MutablePrefs
import v4.RecordStorage

@RunWith(RobolectricTestRunner::class)
class EAreaJobsTest {
    @Test
    fun firstFrameHeardOnlyForCurrentOutput() {
        val p = Player()
        val seen = mutableListOf<Pair<Any?, Long>>()
        var heard = 0
        // The analytics listener sees every first frame with its output and render time.
        p.eventCollector.listeners += object : AnalyticsListener {
            override fun onRenderedFirstFrame(eventTime: EventTime, output: Any?, renderTimeMs: Long) { seen += output to renderTimeMs }
        }
        // The player listener counts only frames whose output is the current one.
        p.listeners.listeners += object : PlayerEventListener {
            override fun onRenderedFirstFrame() { heard++ }
        }
        val d = EventDispatcher(object : PlayerListener { override val player = p })
        // A new String equal to "out" but not the same object.
        val copy = String("out".toCharArray())
        // The literal here is the same object as the one posted first.
        p.currentOutput = "out"
        val h = Handler(Looper.getMainLooper())
        h.post(AnalyticsTask(d, "out", 42L))
        h.post(AnalyticsTask(d, copy, 43L))
        shadowOf(Looper.getMainLooper()).idle()
        // Both frames reach the analytics listener in post order.
        assertEquals(listOf("out" to 42L, copy to 43L), seen)
        // Only the identical output counts, so an equal but distinct output is not heard by the
        // player listener.
        assertEquals(1, heard)
    }

    @Test
    fun sessionTimeout() {
        val plugin = AnalyticsPlugin()
        val failing = AnalyticsPlugin(object : MeasurementClient() {
            override fun execute(task: MeasurementTask) = throw IllegalStateException("down")
        })
        val ok = TaskCompletionSource<Any?>()
        val bad = TaskCompletionSource<Any?>()
        Executors.newSingleThreadExecutor().apply {
            // A single thread runs both tasks in order; shutdown plus awaitTermination waits for
            // both.
            execute(AnalyticsTask(plugin, 5000L, ok))
            execute(AnalyticsTask(failing, 5000L, bad))
            shutdown()
            awaitTermination(5, TimeUnit.SECONDS)
        }
        // The 5000 ms timeout reaches the client, and ok completes with null.
        assertEquals(5000L, plugin.analytics.client.timeoutMs)
        assertNull(ok.task.result)
        // The failing client's exception becomes bad's failure.
        assertEquals("down", bad.task.exception!!.message)
    }

    @Test
    fun muxOnlyBetweenStartAndStop() {
        val f = File.createTempFile("mux", ".mp4")
        val w = MediaMuxerWriter(MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, f.path, false)
        val info = MediaCodec.BufferInfo()
        fun write(s: String) {
            // Offset 0 and the text's length as size, so the whole buffer is the sample.
            info.set(0, s.length, 0, 0)
            w.writeSampleData(0, ByteBuffer.wrap(s.toByteArray()), info)
        }
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)
        // Before start, addTrack returns index 0.
        assertEquals(0, w.addTrack(format))
        // Written before start, so dropped.
        write("early")
        w.start()
        // After start no track can be added, signalled by -1.
        assertEquals(-1, w.addTrack(format))
        write("kept")
        w.stop()
        // Written after stop, so dropped.
        write("late")
        w.release()
        // Only the sample written between start and stop reaches the file, as raw bytes.
        assertEquals("kept", f.readText())
        // After release, reading encoded data throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { w.getEncodedData(0, ByteBuffer.allocate(1), info) }
    }

    @Test
    @Suppress("DEPRECATION")
    fun signInLaunch() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ctl = SignInController(act)
        val sr = SignInResult(PendingIntent.getActivity(act, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
        // With no executor or callback, kind 0 starts the hidden sign-in activity for the pending
        // intent.
        BranchingAction(CancellationSignal(), ctl, null, null, 0)(sr)
        val i = shadowOf(act).nextStartedActivity
        assertEquals(HiddenActivity::class.java.name, i.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, i.flags)
        // The extras carry the flow type, request code 1, the controller's main handler as result
        // receiver, and the pending intent.
        assertEquals(
            listOf("BEGIN_SIGN_IN", 1, ctl.mainHandler, sr.pendingIntent),
            listOf("TYPE", "ACTIVITY_REQUEST_CODE", "RESULT_RECEIVER", "EXTRA_FLOW_PENDING_INTENT").map { i.extras!!.get(it) }
        )
        val signal = CancellationSignal()
        var starts = 0
        // Every launch fails with ActivityNotFoundException, and the second launch cancels the
        // signal first.
        val ctx = object : ContextWrapper(act) {
            override fun startActivity(intent: Intent) {
                if (++starts == 2) signal.cancel()
                throw ActivityNotFoundException()
            }
        }
        val errors = mutableListOf<String?>()
        val cb = object : CredentialCallback {
            override fun onResult(result: Any?) {}
            override fun onError(e: Exception) { errors += e.message }
        }
        // Callbacks run inline on this thread through the direct executor.
        repeat(3) { BranchingAction(signal, SignInController(ctx), Executor { it.run() }, cb, 0)(sr) }
        assertEquals(2, starts)
        // The third call, made after cancellation, starts nothing, and exactly one launch failure
        // reaches the callback.
        assertTrue(errors.single()!!.startsWith("Failed to launch the selector UI"))
    }

    @Test
    fun dailyEntriesPerUserAgent() {
        val storage = RecordStorage()
        val prefs = MutablePrefs()
        fun d(n: Int) = "2026-01-%02d".format(n)
        // Each run takes the day, the user agent and its preference key, works on prefs under
        // storage's lock, and must return null.
        fun log(n: Int, ua: String) =
            assertNull(synchronized(storage) { BranchingAction(storage, d(n), ua, stringSetPreferencesKey(ua), 2)(prefs) })
        // Compares the whole preferences map, so any extra or missing key fails.
        fun check(count: Long, last: Int, vararg sets: Pair<String, Any>) = assertEquals(
            mapOf(*sets, "fire-count" to count, "last-used-date" to d(last)),
            prefs.asMap().mapKeys { it.key.name }
        )
        log(1, "ua1")
        log(1, "ua1")
        // Logging the same day twice for ua1 counts once.
        check(1, 1, "ua1" to setOf(d(1)))
        log(1, "ua2")
        // The same day under ua2 leaves only ua2 holding it, and ua1's key disappears.
        check(1, 1, "ua2" to setOf(d(1)))
        for (n in 2..30) log(n, "ua1")
        // After days 2 to 30 under ua1, ua2's day 1 is gone and its set is empty, and fire-count
        // 29 equals the number of days held.
        check(29, 30, "ua2" to setOf<String>(), "ua1" to (2..30).map(::d).toSet())
        log(31, "ua1")
        // Day 31 drops day 2, the oldest, keeping 29 days.
        check(29, 31, "ua2" to setOf<String>(), "ua1" to (3..31).map(::d).toSet())
    }
}
