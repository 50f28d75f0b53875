/*
 * DispatchTask is one Runnable whose constructor arguments, usually ending in an integer kind,
 * choose among unrelated jobs; each test builds the collaborators for one kind and checks what the
 * run leaves behind. Tasks run on a joined worker thread through work, on the main looper through
 * main, or directly through run when the test must catch a throw on its own thread. Results come
 * back through TaskCompletionSource tasks, callbacks or mutated objects, and both helpers return
 * only after the task has finished, so assertions never race it.
 */
@file:Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")

package app.tasks

import android.app.Activity
import android.content.Intent
import android.os.*
import android.view.View
import android.webkit.*
import android.widget.FrameLayout
import androidx.fragment.app.*
import app.analytics.AnalyticsPlugin
import app.authchannel.*
import app.common.*
import app.core.*
import app.corebridge.AppMessage
import app.delivery.DecoratingBackend
import app.events.EventDispatcher
import app.glue.IntentHandler
import app.pdf.PdfViewerPlugin
import app.scheduling.EventScheduler
import app.source.*
import app.transport.*
import channel.MethodInvocation
import com.google.android.gms.internal.measurement.*
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.collect.ImmutableList
import com.google.firebase.auth.*
import engine.DartMessenger
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.*
import java.util.logging.Filter
import org.apache.pdfbox.pdmodel.*
import org.apache.pdfbox.pdmodel.encryption.*
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import player.*
import plugin.MethodResult

@RunWith(RobolectricTestRunner::class)
class CDispatchTaskTest {
    val ctx = RuntimeEnvironment.getApplication()
    /**
     * Shared app options; tag7AppMessage shows the first field returned as apiKey "k".
     */
    val opts = AppOptions("k", "i", null, null)
    /**
     * This is Kotlin's run scope function, not Thread.run, so start and join put the task on a new
     * thread and wait for it; an exception thrown there goes to that thread's uncaught handler,
     * not to the test.
     */
    fun work(t: Runnable) = Thread(t).run { start(); join() }
    /**
     * Robolectric keeps the main looper paused, so posted work runs only when idle drains it.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Posting then idling means the task has run on the main thread before main returns.
     */
    fun main(t: Runnable) = Handler(Looper.getMainLooper()).post(t).also { idle() }
    /**
     * A fresh source per outcome lets a test read isSuccessful, result or exception after the task
     * settles.
     */
    fun tcs() = TaskCompletionSource<Any?>()

    @Test fun tag0Queue() {
        val p = Player().apply { timeline = Timeline(listOf("a", "b")); currentPeriodIndex = 1 }
        val b = PlayerBinding(p.eventCollector)
        val (a, c) = listOf(PeriodId("a"), PeriodId("b"))
        // st snapshots the tracker state in one list so each phase is compared in a single
        // assertion; timelines[a]!! fails the test if nothing was stored under a.
        val st = { p.eventCollector.queueTracker.run { listOf(queue, playingPeriod, readingPeriod, currentPeriod, timelines[a]!!.periodUids, timelines.size) } }
        // Kind 0 with queue a, c and reading period c: expects the queue copied in order, a as
        // playing period, c as reading and current period, and two timeline entries, the one for a
        // holding the player's period uids a, b.
        main(DispatchTask(b, ImmutableList.builder<Any>().add(a, c), c, 0))
        assertEquals(listOf(listOf(a, c), a, c, c, listOf("a", "b"), 2), st())
        p.timeline = Timeline(listOf("x"))
        // After the timeline changes to one period, an empty queue with no reading period clears
        // only the queue; playing, reading and current periods and the stored timelines keep their
        // earlier values.
        main(DispatchTask(b, ImmutableList.builder<Any>(), null, 0))
        assertEquals(listOf(listOf<Any>(), a, c, c, listOf("a", "b"), 2), st())
    }

    @Test fun tag1Intent() {
        var got: Intent? = null
        val (s, f) = listOf(tcs(), tcs())
        // On a worker thread, kind 1 hands the intent to the handler and completes s successfully;
        // got is read only after join.
        work(DispatchTask(IntentHandler { got = it }, Intent("x"), s, 1))
        // Called directly so runCatching sees the handler's throw; the test expects f still to end
        // successful while the error escapes run.
        val r = runCatching { DispatchTask(IntentHandler { error("x") }, got, f, 1).run() }
        assertEquals(listOf("x", true, true, true), listOf(got!!.action, s.task.isSuccessful, f.task.isSuccessful, r.isFailure))
    }

    @Test fun tag2Schedule() {
        val log = mutableListOf<String>()
        // Returning false stops each record from being published, while every message is still
        // collected into log.
        EventScheduler.LOGGER.filter = Filter { log += it.message; false }
        val s = EventScheduler(mapOf("b" to object : DecoratingBackend {}))
        val d = EventDestination("b")
        // Three schedules on worker threads: a registered destination, an unregistered "x", and a
        // scheduler sharing the registry but built with null as its second argument; here the
        // fourth argument is the event, not an integer.
        for ((x, y) in listOf(s to d, s to EventDestination("x"), EventScheduler(s.backendRegistry, null) to d)) work(DispatchTask(x, y, TransportScheduleCallback {}, EventInternal("t", "p")))
        // Only the first schedule stores an event, and its metadata gains an sdk-version entry.
        assertEquals("35", (s.events.single().second as EventInternal).metadata["sdk-version"])
        // One upload is recorded, as the pair d to 1, for the single successful schedule.
        assertEquals(listOf(d to 1), s.uploads)
        // The two failing schedules only log, in loop order; messages are cut at " cannot" so only
        // their leading text is pinned.
        assertEquals(listOf("Transport backend 'x' is not registered", "Error scheduling event null"), log.map { it.substringBefore(" cannot") })
    }

    @Test fun tag3MediaData() {
        val d = EventDispatcher(0, null)
        var h: Any? = null
        // The listener captures its three arguments; the task is built before the dispatcher's
        // fields are set.
        val task = DispatchTask(d, object : SourceEventListener {
            override fun onMediaDataReported(w: Int, p: PeriodId?, l: LoadData?) { h = listOf(w, p, l) }
        }, LoadData(1, 2), 3)
        // Window index 2 and period a are set after construction and still reach the listener, so
        // the task reads the dispatcher when it runs rather than when it is built.
        d.apply { windowIndex = 2; periodId = PeriodId("a") }
        task.run()
        // The LoadData argument arrives unchanged, equal by value.
        assertEquals(listOf(2, d.periodId, LoadData(1, 2)), h)
    }

    @Test fun tag4UserId() {
        val p = AnalyticsPlugin()
        val (s, f) = listOf(tcs(), tcs())
        // Kind 4 sets the measurement client's user id to "v" and completes s.
        work(DispatchTask(p, "v", s, 4))
        // A client whose execute throws "x" leaves f failed with that message instead of throwing
        // out of the worker.
        work(DispatchTask(AnalyticsPlugin(object : MeasurementClient() { override fun execute(t: MeasurementTask) = error("x") }), "u", f, 4))
        assertEquals(listOf("v", true, "x"), listOf(p.analytics.client.userId, s.task.isSuccessful, f.task.exception!!.message))
    }

    @Test fun tag5IdToken() {
        val got = mutableListOf<Any?>()
        // Success values and ChannelError codes go into one list in call order, so indices
        // identify the runs.
        val cb = object : AuthResultCallback {
            override fun success(v: Any?) { got += v }
            override fun error(e: Throwable) { got += (e as ChannelError).code }
        }
        // The reference names app a5, the app initialized below.
        val ref = AuthAppRef("a5")
        FirebaseAuth.getInstance(AppHandle.initialize(opts, "a5")).run {
            // With no signed-in user, the run with true reports NO_CURRENT_USER as got[0].
            work(DispatchTask(ref, cb, true, 5))
            currentUser = FirebaseUser("u", "a5")
        }
        // With user u set, false yields got[1], a map whose claims hold sub "u"; a null flag
        // yields got[2], the error code UNKNOWN.
        for (x in listOf(false, null)) work(DispatchTask(ref, cb, x, 5))
        assertEquals(listOf("NO_CURRENT_USER", "UNKNOWN", "u"), listOf(got[0], got[2], ((got[1] as Map<*, *>)["claims"] as Map<*, *>)["sub"]))
    }

    @Test fun tag6Transition() {
        var end: View? = null
        // Records the view handed to endViewTransition.
        val g = object : FrameLayout(ctx) { override fun endViewTransition(v: View?) { end = v } }
        // Attaching the layout to a live activity lets its post calls reach the main looper that
        // idle drains.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(g)
        val op = e0_2()
        // Two effects share one operation and both are listed on it, so the operation should
        // finish only when both have.
        val e = List(2) { f_2(f_2.AnimationInfo(op)) }.also { op.effects += it }
        // The completion listener clears end, showing that the operation completed after the last
        // view transition ended.
        op.completionListeners += Runnable { end = null }
        // Each effect is posted through the layout as kind 6, with the layout passed twice.
        val go = { x: f_2 -> g.post(DispatchTask(g, g, x, 6)); idle() }
        go(e[0])
        // After one effect the layout's transition has ended but the operation is not complete, so
        // end still holds g.
        assertSame(g, end)
        go(e[1])
        // The second effect completes the operation, and its listener runs after the last
        // endViewTransition.
        assertTrue(op.isComplete && end == null)
    }

    @Test fun tag7AppMessage() {
        val app = AppHandle.initialize(opts, "a7")
        // A registered plugin whose constants are the app name, expected back as pluginConstants
        // with p mapped to a7.
        FlutterFirebasePluginRegistry.plugins["p"] = { it.name }
        val (s, f) = listOf(tcs(), tcs())
        // The first run succeeds while the app exists; the app is deleted only after join.
        work(DispatchTask(null, app, s, 7)).also { app.delete() }
        // A run against the deleted app fails f with IllegalStateException.
        work(DispatchTask(null, app, f, 7))
        val m = s.task.result as AppMessage
        // The message carries name a7, apiKey k from opts, data collection enabled and the plugin
        // constants.
        assertEquals(listOf("a7", "k", true, mapOf("p" to "a7")), m.run { listOf(name, options!!.apiKey, dataCollectionEnabled, pluginConstants) })
        assertTrue(f.task.exception is IllegalStateException)
    }

    @Test fun tag8AutoInit() {
        // Three argument maps run directly on this thread: enabled false, no enabled entry, and
        // the integer 1; each task records its own outcome.
        val r = listOf(mapOf("enabled" to false), mapOf(), mapOf("enabled" to 1)).map { tcs().apply { DispatchTask(null, it, this, 8).run() }.task }
        assertEquals(mapOf("isAutoInitEnabled" to false), r[0].result)
        // A missing entry fails with NullPointerException and a non-Boolean with
        // ClassCastException, both through the task rather than thrown, so "enabled" must be
        // present and Boolean.
        assertTrue(r[1].exception is NullPointerException && r[2].exception is ClassCastException)
    }

    @Test fun tag9EmojiFont() {
        var err: Throwable? = null
        // Only failures are recorded.
        val cb = object : MetadataRepoLoaderCallback() { override fun onLoaded(r: Any) {}; override fun onFailed(t: Throwable?) { err = t } }
        val ex = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
        // With the application context the font load fails with the message below, and the
        // executor passed in ends shut down although the test never stops it.
        DispatchTask(ContextHolder(ctx), cb, ex, 9).run()
        assertEquals(listOf("EmojiCompat font provider not available on this device.", true), listOf(err!!.message, ex.isShutdown))
    }

    @Test fun tags10And11() {
        val m = DartMessenger()
        // A client proxy whose messages go out through m, plus a real WebView to pass as the view.
        val (c, w) = WebViewClientProxy(ProxyApi(ProxyApiRegistrar(m))) to WebView(ctx)
        // A minimal certificate request; the stubs only satisfy the abstract class.
        val cert = object : ClientCertRequest() {
            override fun getKeyTypes() = null; override fun getPrincipals() = null; override fun getHost() = ""; override fun getPort() = 0
            override fun proceed(k: PrivateKey?, c: Array<X509Certificate>?) {}; override fun ignore() {}; override fun cancel() {}
        }
        // A dynamic proxy implementing WebResourceRequest that returns null from every method.
        val req = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null }
        // Kind 10 reports the certificate request and kind 11 the resource request, each run on
        // the main looper.
        val send = { main(DispatchTask(c, w, cert, 10)); main(DispatchTask(c, w, req, 11)) }
        // While the client is unknown to the instance manager, nothing reaches the messenger.
        send().also { assertTrue(m.sent.isEmpty()) }
        // Registers the client under identifier 7.
        c.registrar.bridge.instanceManager.addInstance(7, c)
        send()
        // Now both calls go out in send order, matched by the text after the last dot of each
        // channel name.
        assertEquals(listOf("onReceivedClientCertRequest", "requestLoading"), m.sent.map { it.first.substringAfterLast('.') })
        // The second message's first argument is the client's identifier as a Long.
        assertEquals(7L, (m.sent[1].second as List<*>)[0])
    }

    @Test fun tag13Metadata() {
        val md = Metadata()
        // "Title: (.+)" stores its group under "title"; the second pattern has an empty name,
        // which the assertion shows makes its first group the key and its second the value.
        val p = ExternalParser(mapOf("Title: (.+)".toPattern() to "title", "(\\w+)=(\\w+)".toPattern() to ""))
        // Trace: "Title: T" gives title T and "k=v" gives k mapped to v; neither line matches the
        // other pattern.
        work(DispatchTask(p, "Title: T\nk=v".byteInputStream(), md, 13))
        assertEquals(listOf("T", "v"), listOf(md.get("title"), md.get("k")))
    }

    @Test fun openPdf() {
        val pv = PdfViewerPlugin(ctx)
        // open sends documentBytes, documentID "d" and the password as kind 14 on a worker and
        // collects success values or error codes; single asserts exactly one reply.
        fun open(bytes: ByteArray?, pw: String? = null) = mutableListOf<Any?>().also { r ->
            work(DispatchTask(pv, MethodInvocation("", mapOf("documentBytes" to bytes, "documentID" to "d", "password" to pw)), object : MethodResult {
                override fun success(v: Any?) { r += v }
                override fun error(c: String, m: String?, d: Any?) { r += c }
                override fun notImplemented() {}
            }, 14))
        }.single()
        // Builds a two-page document, protected with owner password "o" and user password pw when
        // pw is given.
        fun pdf(pw: String?) = ByteArrayOutputStream().also {
            PDDocument().use { d -> repeat(2) { d.addPage(PDPage()) }; if (pw != null) d.protect(StandardProtectionPolicy("o", pw, AccessPermission())); d.save(it) }
        }.toByteArray()
        // An unprotected document opens with its page count as the string "2".
        assertEquals("2", open(pdf(null)))
        // The renderer is kept under document id "d".
        assertNotNull(pv.documents["d"]!!.renderer)
        val (l, e) = pdf("u") to "PDF_RENDERER_ERROR"
        // In list order: no password and a wrong password both give PASSWORD_ERROR, the user
        // password opens two pages, junk bytes give PDF_RENDERER_ERROR, the cache directory then
        // holds no files, and null bytes also give PDF_RENDERER_ERROR; the cache check runs before
        // the null case.
        assertEquals(listOf("PASSWORD_ERROR", "PASSWORD_ERROR", "2", e, 0, e), listOf(open(l), open(l, "x"), open(l, "u"), open("junk".toByteArray()), ctx.cacheDir.list()!!.size, open(null)))
    }
}
