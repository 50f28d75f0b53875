/*
 * A single handler class that plays many callback roles: each method casts `target` to the type it
 * needs and, where several behaviours share one interface, branches on `kind`. send posts a
 * gzip-compressed JSON log batch over HTTP and turns every outcome, including local write
 * failures, into a BackendResponse status. The other overrides forward cues and task results,
 * check view classes, build renderers, register proxy instances and report replies of
 * pigeon_newInstance calls. onMethodCall serves either face detection requests or storage,
 * settings and encrypted preference calls for MainActivity. The handler keeps no state beyond its
 * two constructor values; anything that changes belongs to `target`.
 */
package app.transport

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.storage.StorageManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.WebStorage
import callbacks.ValueConsumer
import cct.UploadBackend
import channel.CallHandler
import channel.ChannelMessageHandler
import channel.ChannelReply
import channel.MethodInvocation
import com.aldaza.knowtowin.know_to_win.MainActivity
import com.google.android.datatransport.runtime.logging.Logging
import com.google.android.gms.internal.mlkit_vision_face_bundled.A8
import com.google.android.gms.tasks.OnSuccessListener
import cues.CueCollector
import cues.CueEntry
import cues.TimedCues
import encoders.EncodingException
import app.support.ResultDispatcher
import app.tasks.DispatchTask
import functions.ResultCallback
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import json.JsonEncoderConfig
import json.JsonValueWriter
import media.HostRenderer
import media.MediaHost
import messaging.Reply
import model.LogBatch
import model.LogResponse
import player.MediaRenderer
import player.PlayerListener
import player.RendererProvider
import plugin.MethodResult
import renderers.BaseRendererProvider
import sink.CueListener
import transport.BackendRequest
import backend.BackendResponse
import util.CueCodec
import views.ViewMatcher

// Shared callback implementation: `kind` selects which behaviour applies to `target`.
class CctTransportHandler(
    val target: Any,
    val kind: Int
) : ChannelReply,
    ChannelMessageHandler,
    ValueConsumer,
    CallHandler,
    OnSuccessListener<Any?>,
    ViewMatcher,
    RendererProvider {
    /**
     * Sends one upload request and maps the outcome to a BackendResponse. Network failures become
     * 500, and encoding or write failures become 400. Redirects carry the Location URL, other
     * non-200 codes pass through with no URL, and a 200 carries the server's requested wait time.
     * An IOException from reading the status or the response body is not caught here and reaches
     * the caller.
     */
    @Throws(IOException::class)
    fun send(request: BackendRequest): BackendResponse {
        // target must be an UploadBackend on this path; it supplies the read timeout and the JSON
        // encoder configuration.
        val config = target as UploadBackend

        val logTag = Logging.getTag("CctTransportBackend")
        // The request URL is logged only when INFO is enabled for this tag.
        val loggable = Log.isLoggable(logTag, Log.INFO)
        val url = request.url as URL
        if (loggable) {
            Log.i(logTag, String.format("Making request to: %s", url))
        }

        // All request properties are set before outputStream is first used, since
        // HttpURLConnection refuses property changes once the connection is open.
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = config.readTimeout
        connection.doOutput = true
        // Redirects are not followed automatically; the 301, 302 and 307 branch below returns the
        // new URL so the caller can resend.
        connection.instanceFollowRedirects = false
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // These headers announce a gzip-compressed JSON body, matching the GZIPOutputStream
        // wrapper used for the payload.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is added only when the request carries a key.
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }

        try {
            // Closing the gzip stream through use writes the gzip trailer before the response code
            // is read; a body left unfinished would reach the server truncated.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipOutputStream ->
                    val encoderHolder = config.dataEncoder
                    val payload = request.payload as LogBatch
                    val bufferedWriter = BufferedWriter(OutputStreamWriter(gzipOutputStream))
                    val encoderConfig = encoderHolder.config as JsonEncoderConfig
                    // The writer is built entirely from config.dataEncoder, so object encoders,
                    // value encoders, the fallback encoder and the null-skipping flag all come
                    // from the backend.
                    val writer =
                        JsonValueWriter(
                            bufferedWriter,
                            encoderConfig.objectEncoders,
                            encoderConfig.valueEncoders,
                            encoderConfig.fallbackEncoder,
                            encoderConfig.ignoreNullValues
                        )
                    writer.add(payload)
                    writer.finish()
                    // Flushing moves the BufferedWriter's pending characters into the gzip stream;
                    // the enclosing use blocks close only the gzip and connection streams, so
                    // without this flush the tail of the JSON would be lost.
                    writer.jsonWriter.flush()
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException, so these
            // clauses must stay ahead of the IOException clause; placed after it, a refused
            // connection or unknown host would report 400 instead of 500.
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            // Any other IOException raised while writing is reported like an EncodingException, as
            // a 400 with no URL and zero wait.
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        }

        // Reading responseCode waits for the server's reply; an IOException here propagates to the
        // caller.
        val statusCode = connection.responseCode
        val statusTag = Logging.getTag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", statusCode))
        }
        Logging.d("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        Logging.d("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))

        // For 301, 302 and 307 the Location header is parsed into a URL and returned with zero
        // wait, and the body is not read.
        if (statusCode == 302 || statusCode == 301 || statusCode == 307) {
            val redirectUrl = URL(connection.getHeaderField("Location"))
            return BackendResponse(statusCode, redirectUrl, 0L)
        }
        // Any other status besides 200, for example 404 or 503, is returned with no URL and zero
        // wait, without reading the body.
        if (statusCode != 200) {
            return BackendResponse(statusCode, null, 0L)
        }

        // The body is decompressed only when the server labels it gzip; otherwise the raw stream
        // is parsed as JSON directly.
        connection.inputStream.use { inputStream ->
            val responseStream =
                if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
            responseStream.use {
                // Only nextRequestWaitMillis is taken from the parsed LogResponse; a response
                // asking for a 3000 ms wait yields BackendResponse(200, null, 3000).
                val waitMillis =
                    LogResponse.fromJson(BufferedReader(InputStreamReader(it))).nextRequestWaitMillis
                return BackendResponse(statusCode, null, waitMillis)
            }
        }
    }

    /**
     * value must be TimedCues. With kind 14 the cues are encoded and kept by a CueCollector; every
     * other kind hands them unchanged to a CueListener.
     */
    override fun accept(value: Any?) {
        val cues = value as TimedCues
        when (kind) {
            14 -> {
                val collector = target as CueCollector
                // The entry pairs the cue start time with CueCodec's encoding of the cues and
                // their duration.
                val entry = CueEntry(cues.startTimeUs, CueCodec.encode(cues.cues, cues.durationUs))
                // The entry is stored even when it is not output, so the collector's list also
                // holds cues that start before the output start.
                collector.entries.add(entry)
                // Example: with an output start of 5000000 µs, cues starting at 4000000 are only
                // stored, while cues at 5000000 or later are stored and output; with the start
                // unset every entry is output.
                val outputStartTimeUs = collector.outputStartTimeUs
                // -9223372036854775807 marks an unset output start time.
                if (outputStartTimeUs == -9223372036854775807L || cues.startTimeUs >= outputStartTimeUs) {
                    collector.output(entry)
                }
            }

            else -> {
                (target as CueListener).onCues(cues)
            }
        }
    }

    /**
     * Passes the task result unchanged to the ResultCallback held in target.
     */
    override fun onSuccess(result: Any?) {
        (target as ResultCallback).invoke(result)
    }

    /**
     * Both branches read an instance identifier from the first element of the message list and
     * register a new object under it in the registrar's instance manager. kind 4 registers the
     * WebStorage singleton, and every other kind registers a new ProxyApiInstance wrapping target.
     */
    override fun handleMessage(message: Any?, reply: Reply) {
        when (kind) {
            4 -> {
                val self = target as ProxyApi
                // A message that is not a list, or whose first element is not a Long, throws here,
                // outside the try, so no reply is sent.
                val identifier = (message as List<*>)[0] as Long
                val response: List<Any?> =
                    try {
                        self.registrar.instanceManager.addInstance(
                            identifier,
                            WebStorage.getInstance(),
                        )
                        // A one-element list holding null tells the channel caller the
                        // registration succeeded.
                        listOf(null)
                    } catch (e: Throwable) {
                        // Failures are encoded as a three-element list. A ChannelError contributes
                        // its code, message and details. Any other Throwable contributes its
                        // simple class name, its toString text and a text combining its cause and
                        // stack trace.
                        if (e is ChannelError) {
                            listOf(e.code, e.errorMessage, e.details)
                        } else {
                            listOf(
                                e.javaClass.simpleName,
                                e.toString(),
                                A8.i("Cause: ", e.cause, ", Stacktrace: ", Log.getStackTraceString(e)),
                            )
                        }
                    }
                reply.reply(response)
            }

            else -> {
                // Same identifier handling and reply format as the kind 4 branch; only the
                // registered object differs.
                val self = target as ProxyApi
                val identifier = (message as List<*>)[0] as Long
                val response: List<Any?> =
                    try {
                        self.registrar.instanceManager.addInstance(
                            identifier,
                            ProxyApiInstance(self),
                        )
                        listOf(null)
                    } catch (e: Throwable) {
                        if (e is ChannelError) {
                            listOf(e.code, e.errorMessage, e.details)
                        } else {
                            listOf(
                                e.javaClass.simpleName,
                                e.toString(),
                                A8.i("Cause: ", e.cause, ", Stacktrace: ", Log.getStackTraceString(e)),
                            )
                        }
                    }
                reply.reply(response)
            }
        }
    }

    /**
     * Returns true as soon as view is an instance of any class in the target array. An empty array
     * gives false, and so does a null view, since isInstance(null) is false.
     */
    override fun matchesViewClass(view: View?): Boolean {
        @Suppress("UNCHECKED_CAST")
        val classes = target as Array<Class<*>>
        for (clazz in classes) {
            if (clazz.isInstance(view)) {
                return true
            }
        }
        return false
    }

    override fun createRenderers(
        handler: Handler,
        eventListener: PlayerListener?,
        secondListener: PlayerListener?,
        thirdListener: PlayerListener?,
        fourthListener: PlayerListener?
    ): Array<MediaRenderer> {
        // target must be a MediaHost; its context feeds the base provider.
        val host = target as MediaHost
        val provider =
            BaseRendererProvider(
                host.context,
                6
            )
        val renderers = provider.createRenderers(handler, eventListener, secondListener, thirdListener, fourthListener)
        val extraRenderer = HostRenderer(host)
        // The host's own renderer is appended after the base renderers, so it is always the last
        // element of the returned array.
        return renderers + extraRenderer
    }

    /**
     * Maps kind to the value handleRecord expects: 0, 1, 2, 3, 5, 6 and 8 pass through unchanged,
     * and every other kind, including 4 and 7, is sent as 7.
     */
    override fun handleChannelMessage(message: Any?) {
        when (kind) {
            0 -> {
                handleRecord(message, 0)
            }

            1 -> {
                handleRecord(message, 1)
            }

            2 -> {
                handleRecord(message, 2)
            }

            3 -> {
                handleRecord(message, 3)
            }

            5 -> {
                handleRecord(message, 5)
            }

            6 -> {
                handleRecord(message, 6)
            }

            8 -> {
                handleRecord(message, 8)
            }

            else -> {
                handleRecord(message, 7)
            }
        }
    }

    // Reports the reply of a pigeon_newInstance call for the proxy class that `kind` selects.
    private fun handleRecord(message: Any?, kind: Int) {
        // These names appear in error reports and channel names; their order decides which kind
        // selects which name.
        val classes = arrayOf(
            "WebResourceRequest",
            "WebResourceResponse",
            "WebSettings",
            "WebStorage",
            "WebView",
            "WebViewClient",
            "WebViewPoint",
            "X509Certificate"
        )
        // Worked mapping: kinds 0 to 3 pick the element at the same index, 5 picks WebView, 6
        // WebViewClient, 8 WebViewPoint, and anything else X509Certificate.
        val className = when (kind) {
            0 -> classes[0]
            1 -> classes[1]
            2 -> classes[2]
            3 -> classes[3]
            5 -> classes[4]
            6 -> classes[5]
            8 -> classes[6]
            else -> classes[7]
        }
        // target must be a CallbackHolder; each path below hands its callback one outcome per
        // message.
        val callback = (target as CallbackHolder).callback
        // A reply list with more than one element carries an error of code, message and details. A
        // shorter list counts as success and reports it.
        if (message is List<*>) {
            if (message.size > 1) {
                val code = message[0] as String
                val errorMessage = message[1] as String
                val details = message[2] as String?
                val error =
                    ChannelError(
                        code,
                        errorMessage,
                        details
                    )
                // The ChannelError built from the reply's first three elements is passed on
                // together with the class name and the callback.
                A8.t(
                    error,
                    className,
                    callback
                )
            } else {
                // An empty or one-element list, for example listOf(null), completes the callback
                // with Result.success(Unit).
                callback(Result.success(Unit))
            }
        } else {
            // A message that is not a list, including null, is reported with code channel-error.
            // The text names the full channel, for example
            // dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance when the class
            // name is WebView.
            A8.v(
                "channel-error",
                "Unable to establish connection on channel: '" +
                    "dev.flutter.pigeon." +
                    "webview_flutter_android." +
                    className +
                    ".pigeon_newInstance" +
                    "'.",
                "",
                className,
                callback
            )
        }
        return
    }

    /**
     * Every kind except 11 serves only detectFaces through a ResultDispatcher. kind 11 dispatches
     * MainActivity methods by name. Unknown names, and a null method under kind 11, get
     * notImplemented.
     */
    override fun onMethodCall(call: MethodInvocation, result: MethodResult) {
        if (kind != 11) {
            if (call.method == "detectFaces") {
                // Arguments are either the encoded image bytes or a map with a "bytes" entry.
                val self = target as ResultDispatcher
                val rawArgs = call.arguments
                val encoded: ByteArray? =
                    when (rawArgs) {
                        is ByteArray -> {
                            rawArgs
                        }

                        is Map<*, *> -> {
                            rawArgs["bytes"] as? ByteArray
                        }

                        else -> {
                            null
                        }
                    }
                // Checks run in a fixed order: missing or empty bytes, then size, then format.
                // Each rejection posts a result map through postResult, and the detection task is
                // not started.
                if (encoded == null || encoded.isEmpty()) {
                    self.postResult(
                        result,
                        ResultDispatcher.buildResultMap(
                            "invalid_input",
                            "empty_input"
                        )
                    )
                } else if (encoded.size > 26214400) {
                    // The limit is 26214400 bytes, which is 25 MiB; exactly 26214400 bytes passes,
                    // while 26214401 is rejected as too_large.
                    self.postResult(
                        result,
                        ResultDispatcher.buildResultMap(
                            "too_large",
                            "encoded_bytes"
                        )
                    )
                } else {
                    // Only JPEG and PNG input is accepted, recognised by its magic numbers.
                    val isJpeg =
                        encoded.size >= 3 &&
                            encoded[0].toInt() ==
                            -1 &&
                            encoded[1].toInt() ==
                            -40 &&
                            encoded[2].toInt() ==
                            -1
                    val isPng =
                        encoded.size >= 8 &&
                            encoded[0].toInt() ==
                            -119 &&
                            encoded[1].toInt() ==
                            80 &&
                            encoded[2].toInt() ==
                            78 &&
                            encoded[3].toInt() ==
                            71 &&
                            encoded[4].toInt() ==
                            13 &&
                            encoded[5].toInt() ==
                            10 &&
                            encoded[6].toInt() ==
                            26 &&
                            encoded[7].toInt() ==
                            10
                    // A buffer that matches neither signature, such as a GIF or a two-byte buffer,
                    // is rejected as unsupported_format.
                    if (!isJpeg && !isPng) {
                        self.postResult(
                            result,
                            ResultDispatcher.buildResultMap(
                                "invalid_input",
                                "unsupported_format"
                            )
                        )
                    } else {
                        // Detection runs on the handler's executor.
                        val task =
                            DispatchTask(
                                self,
                                encoded,
                                result,
                                12,
                            )
                        // The task receives the dispatcher, the bytes and the result, and this
                        // method posts nothing further on this path.
                        self.executor.execute(task)
                    }
                }
            } else {
                result.notImplemented()
            }
            // Returning here keeps the kind 11 branch below from running for any other kind.
            return
        }
        // target must be MainActivity whenever kind is 11.
        val activity = target as MainActivity
        val method = call.method
        if (method == null) {
            result.notImplemented()
            return
        }
        when (method) {
            "getStorageInfo" -> {
                val path = call.argument("path") as String?
                val dir = File(path ?: activity.filesDir.absolutePath)
                // Example: a path /a/b/new that does not exist is measured at /a/b; when there is
                // no parent, the app's files directory is used instead.
                val probe = if (dir.exists()) dir else (dir.parentFile ?: activity.filesDir)
                val usable = probe.usableSpace
                var allocatable: Long? = null
                // allocatableBytes stays null below API 26 or when the StorageManager lookup or
                // query throws. usableBytes is always reported, and supported is always true.
                if (Build.VERSION.SDK_INT >= 26) {
                    allocatable = runCatching {
                        val storageManager =
                            activity.getSystemService(Context.STORAGE_SERVICE) as
                                StorageManager
                        val uuid = storageManager.getUuidForPath(probe)
                        storageManager.getAllocatableBytes(uuid)
                    }.getOrNull()
                }
                result.success(
                    mapOf(
                        "supported" to true,
                        "usableBytes" to usable,
                        "allocatableBytes" to allocatable
                    )
                )
            }

            "allocateBytes" -> {
                val path = call.argument("path") as String?
                val bytes = (call.argument("bytes") as Number?)?.toLong() ?: 0L
                // ok becomes true only when allocateBytes returns without throwing. A missing,
                // zero or negative byte count, or an API level below 26, reports false without any
                // call.
                var ok = false
                if (Build.VERSION.SDK_INT >= 26 && bytes > 0L) {
                    runCatching {
                        val dir = File(path ?: activity.filesDir.absolutePath)
                        val probe =
                            if (dir.exists()) dir else (dir.parentFile ?: activity.filesDir)
                        val storageManager =
                            activity.getSystemService(Context.STORAGE_SERVICE) as
                                StorageManager
                        val uuid = storageManager.getUuidForPath(probe)
                        storageManager.allocateBytes(uuid, bytes)
                    }
                        .onSuccess {
                            ok = true
                        }
                        .onFailure { ok = false }
                }
                result.success(ok)
            }

            "openStorageSettings" -> {
                // The intents are tried from the most specific storage screen to the general
                // settings screen.
                val candidates =
                    listOf(
                        Intent(StorageManager.ACTION_MANAGE_STORAGE),
                        Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS),
                        Intent(Settings.ACTION_SETTINGS)
                    )
                var opened = false
                for (intent in candidates) {
                    // startActivity throws when no activity handles an intent, so runCatching lets
                    // the loop move on to the next candidate; the first launch that does not throw
                    // ends the loop.
                    val launched = runCatching { activity.startActivity(intent) }
                    if (launched.isSuccess) {
                        opened = true
                        break
                    }
                }
                // The result is false only when all three launches threw.
                result.success(opened)
            }

            "secureWrite" -> {
                val key = call.argument("key") as String?
                val value = call.argument("value") as String?
                val stored: Boolean
                // A missing or empty key, or a missing value, is refused without touching storage.
                if (key.isNullOrEmpty() || value == null) {
                    stored = false
                } else {
                    val encrypted =
                        MainActivity.encrypt(
                            value,
                            "ktw_durable_secure_storage_aes_v1"
                        )
                    // The result is true only if encryption gave non-null text and commit reported
                    // a successful synchronous write; an exception from the preferences counts as
                    // false.
                    stored = encrypted != null &&
                        runCatching {
                            activity
                                .getSharedPreferences(
                                    "ktw_durable_secure_storage",
                                    Context.MODE_PRIVATE
                                ).edit()
                                .putString(key, encrypted)
                                .commit()
                        }.getOrDefault(false)
                }
                result.success(stored)
            }

            "secureRead" -> {
                val key = call.argument("key") as String?
                val value =
                    if (key.isNullOrEmpty()) {
                        null
                    } else {
                        // Any exception from reading or decrypting yields null, as does a missing
                        // or empty key, so the caller cannot tell an absent entry from a failed
                        // read.
                        runCatching {
                            val stored =
                                activity
                                    .getSharedPreferences(
                                        "ktw_durable_secure_storage",
                                        Context.MODE_PRIVATE
                                    ).getString(key, null)
                            MainActivity.decrypt(
                                stored,
                                "ktw_durable_secure_storage_aes_v1"
                            )
                        }.getOrNull()
                    }
                result.success(value)
            }

            "secureDelete" -> {
                // deleted is false for a missing or empty key; otherwise it is commit's result,
                // with exceptions treated as false.
                val key = call.argument("key") as String?
                val deleted =
                    !key.isNullOrEmpty() && runCatching {
                        activity
                            .getSharedPreferences(
                                "ktw_durable_secure_storage",
                                Context.MODE_PRIVATE
                            ).edit()
                            .remove(key)
                            .commit()
                    }.getOrDefault(false)
                result.success(deleted)
            }

            "secureClear" -> {
                // Removes every entry in this preferences file in one synchronous commit; an
                // exception gives false.
                val cleared = runCatching {
                    activity
                        .getSharedPreferences(
                            "ktw_durable_secure_storage",
                            Context.MODE_PRIVATE
                        ).edit()
                        .clear()
                        .commit()
                }.getOrDefault(false)
                result.success(cleared)
            }

            "protectSidecar" -> {
                // Encrypts the session sidecar text; the result may be null.
                val clear = call.argument("clearText") as String?
                val protected =
                    MainActivity.encrypt(
                        clear,
                        "ktw_session_sidecar_aes_v1"
                    )
                // The encrypted text, or null, is returned to the caller as it is.
                result.success(protected)
            }

            "unprotectSidecar" -> {
                // Inverse of protectSidecar.
                val protectedText = call.argument("protectedText") as String?
                result.success(
                    MainActivity.decrypt(
                        protectedText,
                        "ktw_session_sidecar_aes_v1"
                    )
                )
            }

            else -> {
                result.notImplemented()
            }
        }
    }
}
