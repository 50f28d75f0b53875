/*
 * CctTransportHandler takes a collaborator and an integer, and the pair picks the job: uploading a
 * log batch over HTTP, forwarding timed cues, registering proxy instances, decoding channel
 * replies, matching view classes or creating renderers. Upload tests run a loopback HttpServer on
 * a free port that records each request's headers and inflated body into fields, then compare the
 * BackendResponse that send returns. Other tests call the handler directly and inspect collectors,
 * instance managers and callbacks.
 */
package app.transport

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebStorage
import android.widget.Button
import android.widget.TextView
import backend.BackendResponse
import cct.UploadBackend
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import cues.CueCollector
import cues.TimedCues
import engine.DartMessenger
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.*
import java.util.zip.*
import media.HostRenderer
import media.MediaHost
import model.LogBatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import player.Player
import player.PlayerListener
import sink.CueListener
import transport.BackendRequest

@RunWith(RobolectricTestRunner::class)
class BCctTransportHandlerTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Headers and body of the latest request, written on the server's thread before it replies;
     * send waits for the reply, so both are set when read.
     */
    private var headers: Headers? = null
    private var body = ""

    /**
     * The default batch has two records, the first with a null field, sent to /log with an
     * optional API key.
     */
    private fun post(port: Int, key: String? = null, batch: List<Any?> = listOf(mapOf("id" to 1, "n" to null), mapOf("id" to 2))) =
        CctTransportHandler(UploadBackend(40000, UploadBackend.Encoder(LogBatch.CONFIG)), 0)
            .send(BackendRequest(URL("http://127.0.0.1:$port/log"), LogBatch(batch), key))

    private fun serve(code: Int, resp: ByteArray = ByteArray(0), hdr: Pair<String, String>? = null, key: String? = null): BackendResponse {
        // Port 0 lets the system pick a free port; the handler inflates the body, so a request
        // that is not gzipped would fail there.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { x ->
            headers = x.requestHeaders
            body = GZIPInputStream(x.requestBody).reader().readText()
            hdr?.let { x.responseHeaders.add(it.first, it.second) }
            // -1 tells HttpServer that no body follows; 0 would mean a chunked body of unknown
            // length.
            x.sendResponseHeaders(code, if (resp.isEmpty()) -1 else resp.size.toLong())
            x.responseBody.use { it.write(resp) }
        }
        s.start()
        // The server stops in finally, so a throwing send still frees the port.
        try { return post(s.address.port, key) } finally { s.stop(0) }
    }

    /**
     * use closes the GZIP stream first, which writes its trailer before the bytes are taken.
     */
    private fun gz(s: String) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(s.toByteArray()) } }.toByteArray()

    @Test fun upload() {
        // A gzipped 200 reply carrying the wait as the string "25" and an unrelated field "a".
        val r = serve(200, gz("""{"a":[1],"nextRequestWaitMillis":"25"}"""), "Content-Encoding" to "gzip", "k1")
        // The wait is parsed to 25 and no redirect URL is set.
        assertEquals(BackendResponse(200, null, 25), r)
        // The null field is left out of the JSON, and the records are wrapped under logRequest.
        assertEquals("""{"logRequest":[{"id":1},{"id":2}]}""", body)
        // The key given to send arrives as X-Goog-Api-Key, the body goes out as gzipped JSON, and
        // gzip replies are accepted.
        assertEquals(listOf("datatransport/3.1.9 android/", "gzip", "application/json", "gzip", "k1"),
            listOf("User-Agent", "Content-Encoding", "Content-Type", "Accept-Encoding", "X-Goog-Api-Key").map { headers!!.getFirst(it) })
    }

    @Test fun uploadStatusesAndFailures() {
        // 301, 302 and 307 return their Location as the redirect URL with wait 0.
        for (c in listOf(301, 302, 307)) assertEquals(BackendResponse(c, URL("http://127.0.0.1/r"), 0), serve(c, hdr = "Location" to "http://127.0.0.1/r"))
        // 308 keeps its code but carries no redirect URL.
        assertEquals(BackendResponse(308, null, 0), serve(308, hdr = "Location" to "http://127.0.0.1/r"))
        // Without a key the header is absent; these headers come from the 308 request.
        assertFalse(headers!!.containsKey("X-Goog-Api-Key"))
        // Plain JSON labelled x-gzip is still read, and a numeric wait of 7 is accepted.
        assertEquals(BackendResponse(200, null, 7), serve(200, """{"nextRequestWaitMillis":7}""".toByteArray(), "Content-Encoding" to "x-gzip"))
        // A 200 body without nextRequestWaitMillis makes send throw IOException instead of
        // returning.
        assertThrows(IOException::class.java) { serve(200, "{}".toByteArray()) }
        // A batch that cannot be encoded comes back as 400; the socket only reserves a port, which
        // use returns after closing it.
        val closed = ServerSocket(0).use { assertEquals(BackendResponse(400, null, 0), post(it.localPort, batch = listOf(Any()))); it.localPort }
        // Nothing listens on the closed port, so the connection failure comes back as 500.
        assertEquals(BackendResponse(500, null, 0), post(closed))
    }

    @Test fun cues() {
        // Per the assertions below, entries record every cue set, while outputs keep only those at
        // or after the given time.
        val c = CueCollector(1_000_000)
        // Kind 14 forwards each timed cue set into the collector.
        for (t in listOf(500_000L, 1_000_000L)) CctTransportHandler(c, 14).accept(TimedCues(listOf("a"), t, 10))
        assertEquals(listOf(500_000L, 1_000_000L), c.entries.map { it.timeUs })
        // 500,000 falls before 1,000,000 and is stored but not output; 1,000,000 is both.
        assertEquals(listOf(1_000_000L), c.outputs.map { it.timeUs })
        val unset = CueCollector()
        CctTransportHandler(unset, 14).accept(TimedCues(listOf("b"), 5, 1))
        // With no time given, the cue at time 5 is output.
        assertEquals(1, unset.outputs.size)
        val cues = TimedCues(listOf("c"), 0, 1)
        var heard: TimedCues? = null
        CctTransportHandler(object : CueListener { override fun onCues(cues: TimedCues) { heard = cues } }, 3).accept(cues)
        // Kind 3 hands the listener the very same TimedCues instance.
        assertSame(cues, heard)
    }

    @Test fun registration() {
        val api = ProxyApi(ProxyApiRegistrar(DartMessenger()))
        val replies = mutableListOf<Any?>()
        // Ids are 3 plus the kind, so kind 4 registers under 7 and kind 0 under 3; each reply is a
        // list holding null.
        for (k in listOf(4, 0)) CctTransportHandler(api, k).handleMessage(listOf(3L + k)) { replies += it }
        assertEquals(listOf(listOf(null), listOf(null)), replies)
        val im = api.registrar.instanceManager
        // Kind 4 creates a WebStorage instance.
        assertTrue(im.getInstance(7) is WebStorage)
        // Kind 0 stores a ProxyApiInstance tied to this api.
        assertSame(api, (im.getInstance(3) as ProxyApiInstance).api)
        // Reusing identifier 3 fails with either kind, since the id is already taken.
        for (k in listOf(4, 0)) CctTransportHandler(api, k).handleMessage(listOf(3L)) { replies += it }
        for (r in replies.drop(2).map { it as List<*> }) {
            // Error replies are wrapped as class name, exception text, then a cause-and-stack
            // string; the cause here is null.
            assertEquals(listOf("IllegalArgumentException", "java.lang.IllegalArgumentException: Identifier has already been added: 3"), r.take(2))
            assertTrue((r[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
        }
    }

    @Test fun pigeonReplies() {
        val got = mutableListOf<Result<Unit>>()
        val holder = object : CallbackHolder { override val callback: (Result<Unit>) -> Unit = { got += it } }
        // A three-element reply decodes to a ChannelError with code, message and details in order;
        // a single null decodes to success.
        CctTransportHandler(holder, 5).handleChannelMessage(listOf("c", "m", "d"))
        CctTransportHandler(holder, 5).handleChannelMessage(listOf(null))
        assertTrue(got.size == 2 && got[1].isSuccess)
        val e = got[0].exceptionOrNull() as ChannelError
        assertEquals(listOf("c", "m", "d"), listOf(e.code, e.errorMessage, e.details))
        // Names indexed by kind 0 to 9; X509Certificate appears at kinds 4, 7 and 9.
        val names = ("WebResourceRequest WebResourceResponse WebSettings WebStorage X509Certificate WebView WebViewClient " +
            "X509Certificate WebViewPoint X509Certificate").split(" ")
        for (k in names.indices) {
            got.clear()
            // A reply that is not a list counts as a failed connection, and the error names the
            // newInstance channel of that kind's type with empty details.
            CctTransportHandler(holder, k).handleChannelMessage("x")
            val err = got.single().exceptionOrNull() as ChannelError
            assertEquals(listOf("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon." +
                "webview_flutter_android.${names[k]}.pigeon_newInstance'.", ""), listOf(err.code, err.errorMessage, err.details))
        }
    }

    @Test fun viewMatch() {
        val m = CctTransportHandler(arrayOf<Class<*>>(TextView::class.java), 0)
        // Button extends TextView, so a subclass instance matches.
        assertTrue(m.matchesViewClass(Button(ctx)))
        // A plain View and null match nothing.
        assertFalse(m.matchesViewClass(View(ctx)) || m.matchesViewClass(null))
        // An empty class list matches no view.
        assertFalse(CctTransportHandler(arrayOf<Class<*>>(), 0).matchesViewClass(View(ctx)))
    }

    @Test fun renderers() {
        val host = MediaHost(ctx)
        val l = object : PlayerListener { override val player = Player() }
        // With the host as collaborator, creation yields three renderers with the host's renderer
        // last.
        val r = CctTransportHandler(host, 0).createRenderers(Handler(Looper.getMainLooper()), l, null, l, null)
        assertEquals(3, r.size)
        assertSame(host, (r.last() as HostRenderer).host)
    }
}
