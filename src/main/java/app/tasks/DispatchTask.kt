/*
 * Runs one of fifteen unrelated jobs on a Runnable, chosen by the integer tag given at
 * construction. The three untyped slots (first, second, third) are cast inside each branch to the
 * types that job needs, so the tag and the arguments must match. Most branches report back through
 * a TaskCompletionSource, a callback or a MethodResult instead of returning a value, and several
 * catch their own exceptions so that the caller sees an error result rather than a throw. The
 * fields are read-only, and no state is kept between runs.
 */
package app.tasks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
import androidx.fragment.app.e0_2
import androidx.fragment.app.f_2
import app.analytics.AnalyticsPlugin
import app.authchannel.AuthAppRef
import app.authchannel.AuthResultCallback
import app.common.ContextHolder
import app.common.EventDestination
import app.common.EventInternal
import app.common.TransportScheduleCallback
import app.common.PeriodQueueTracker
import app.components.ComponentRegistry
import app.core.AppHandle
import app.corebridge.AppMessage
import app.corebridge.AppRegistryPlugin
import app.delivery.DecoratingBackend
import app.detect.DetectorEngine
import app.detect.DetectorProvider
import app.detect.FaceDetectorClient
import app.emoji.FontLoader
import app.emoji.LoaderCallback
import app.events.EventDispatcher
import app.frames.InputFrame
import app.glue.BridgeChannel
import app.glue.IntentHandler
import app.glue.PendingWork
import app.glue.TaskListener
import app.lists.ArgsList
import app.lookup.UserLookup
import app.pdf.OpenDocument
import app.pdf.PdfViewerPlugin
import app.persist.CriticalStore
import app.scheduling.EventScheduler
import app.source.LoadData
import app.source.PeriodId
import app.source.SourceEventListener
import app.support.BoundedBitmap
import credentials.BranchingAction
import app.support.ResultDispatcher
import app.transport.CctTransportHandler
import app.transport.ReplyAdapter
import app.transport.WebViewClientProxy
import app.vision.DetectorOptions
import callbacks.PostMessageReply
import channel.MethodInvocation
import com.google.android.gms.internal.measurement.SetUserIdTask
import com.google.android.gms.internal.mlkit_vision_face_bundled.A8
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.ImmutableList
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPluginException
import io.flutter.plugins.firebase.auth.PigeonParser
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.AbstractMap
import java.util.Objects
import java.util.concurrent.ThreadPoolExecutor
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import plugin.MethodResult

/**
 * The meaning of first, second and third depends entirely on tag. A wrong type in any slot only
 * fails when run() casts it, with a ClassCastException.
 */
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val tag: Int
) : Runnable {

    /**
     * The callback is not stored; the event becomes the third argument and the tag is always 2.
     */
    constructor(
        scheduler: EventScheduler,
        destination: EventDestination,
        callback: TransportScheduleCallback,
        event: EventInternal
    ) : this(scheduler, destination, event, 2)

    /**
     * Runs the work selected by [tag] with the three stored arguments.
     */
    override fun run() {
        // Tags 0 through 13 each have a branch. Any other value falls into the else branch, which
        // opens a PDF document.
        when (tag) {
            // Looks up the backend named by the destination, lets it decorate the event, and hands
            // the result to the scheduler's guard as a PendingWork with tag 1.
            2 -> {
                val destination = this.second as EventDestination
                val backendName = destination.backendName
                val event = this.third as EventInternal
                val scheduler = this.first as EventScheduler
                val logger = EventScheduler.LOGGER

                // Any exception here is only logged, so scheduling failures never reach the
                // caller.
                try {
                    val backend = scheduler.backendRegistry.get(backendName)
                    // With an unregistered backend name, a warning is logged and nothing is
                    // scheduled.
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        IllegalArgumentException(message)
                    } else {
                        val decoratedEvent = (backend as DecoratingBackend).decorate(event)
                        val store = scheduler.guard
                        val work = PendingWork(scheduler, destination, decoratedEvent, 1)
                        (store as CriticalStore).runCritical(work)
                    }
                } catch (ex: Exception) {
                    logger.warning("Error scheduling event ${ex.message}")
                }

            }
            // Builds an AppMessage describing the app handle and completes tcs with it, or fails
            // tcs with whatever exception occurs along the way.
            7 -> {
                val firebaseApp = this.second as AppHandle
                val tcs = this.third as TaskCompletionSource<Any?>
                val registry = AppRegistryPlugin.registry

                try {
                    // ensureActive is called before each read of the handle, so a handle that is
                    // no longer active fails through the catch.
                    firebaseApp.ensureActive()
                    val name = firebaseApp.name

                    firebaseApp.ensureActive()
                    val options =
                        AppRegistryPlugin.toOptionsMessage(firebaseApp.options)
                    val isAutomaticDataCollectionEnabled =
                        firebaseApp.isDataCollectionEnabled()

                    // Tasks.await blocks until the constants task finishes and throws if it is
                    // called on the main thread, so this branch must run on a background thread.
                    val pluginConstants = Tasks.await(
                        FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(
                            firebaseApp
                        )
                    )
                    val pigeonFirebaseApp = AppMessage()

                    // name and pluginConstants are checked only after all reads, so a null in
                    // either becomes an IllegalStateException passed to tcs.
                    if (name == null) {
                        throw IllegalStateException("Nonnull field \"name\" is null.")
                    }
                    pigeonFirebaseApp.name = name

                    pigeonFirebaseApp.options = options
                    pigeonFirebaseApp.dataCollectionEnabled = isAutomaticDataCollectionEnabled
                    if (pluginConstants == null) {
                        throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
                    }
                    pigeonFirebaseApp.pluginConstants = pluginConstants

                    tcs.setResult(pigeonFirebaseApp)
                } catch (e: Exception) {
                    tcs.setException(e)
                }
            }
            // Sets the messaging auto-init flag from the "enabled" argument and replies with a map
            // holding the flag as read back afterwards.
            8 -> {
                val arguments = this.second as Map<*, *>
                val tcs = this.third as TaskCompletionSource<Any?>

                try {

                    val firebaseMessaging = FirebaseMessaging.getInstance()
                    val enabled = arguments["enabled"]
                    // A missing "enabled" entry throws here, and a non-Boolean value throws at the
                    // cast. Either way the exception ends up in tcs.
                    Objects.requireNonNull(enabled)
                    firebaseMessaging.setAutoInitEnabled(enabled as Boolean)

                    val reply: AbstractMap<Any?, Any?> = HashMap(0)
                    reply["isAutoInitEnabled"] = firebaseMessaging.autoInit.isEnabled()

                    tcs.setResult(reply)
                } catch (e: Exception) {
                    tcs.setException(e)
                }
            }
            // Fetches an access token for the current user of the given app and reports it,
            // parsed, to the callback.
            5 -> {

                val forceRefresh = this.third as Boolean?
                val user = UserLookup.currentUser(this.first as AuthAppRef)
                val callback = this.second as AuthResultCallback

                // With no signed-in user, a noUser error is reported and no token request is made.
                if (user == null) {
                    callback.error(FlutterFirebaseAuthPluginException.noUser())
                } else {
                    try {
                        // A null forceRefresh throws inside the try, so it reaches the callback as
                        // a parsed error rather than escaping run().
                        val booleanValue: Boolean = forceRefresh!!
                        val auth: FirebaseAuth = FirebaseAuth.getInstance(AppHandle.byName(user.appName))
                        // Tasks.await blocks this thread until the token task finishes, and any
                        // failure of that task lands in the catch.
                        val tokenResult = Tasks.await(auth.getAccessToken(user, booleanValue))
                        callback.success(PigeonParser.parseTokenResult(tokenResult))
                    } catch (e: Exception) {
                        callback.error(FlutterFirebaseAuthPluginException.parserExceptionToFlutter(e))
                    }
                }

            }
            // The finally completes tcs with null even when handle throws, so waiters are always
            // released. The exception itself still propagates out of run().
            1 -> {
                val intent = this.second as Intent
                val tcs = this.third as TaskCompletionSource<Any?>
                val handler = this.first as IntentHandler
                try {
                    handler.handle(intent)
                } finally {
                    tcs.setResult(null)
                }

            }
            // Forwards a client-certificate request to the Dart side over the pigeon channel named
            // below, with the proxy, the web view and the request as arguments.
            10 -> {
                val replyHandler = PostMessageReply(3)

                val pigeon_instanceArg = this.first as WebViewClientProxy
                val registrar = pigeon_instanceArg.registrar
                val webViewArg = this.second as WebView
                val request = this.third as ClientCertRequest

                val instanceManager = registrar.bridge

                // If the proxy is not registered with the instance manager, the error strings go
                // to A8.u and nothing is sent.
                if (!instanceManager.instanceManager.containsInstance(pigeon_instanceArg)) {
                    A8.u("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = instanceManager.codec()
                    BridgeChannel(
                        instanceManager.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        codec,
                        null
                    ).send(ArgsList.of(pigeon_instanceArg, webViewArg, request), ReplyAdapter(replyHandler, 6))
                }
            }
            // Same as the certificate branch, but forwards a resource-loading request on the
            // requestLoading channel with a different reply adapter tag.
            11 -> {
                val replyHandler = PostMessageReply(3)

                val pigeon_instanceArg = this.first as WebViewClientProxy
                val registrar = pigeon_instanceArg.registrar
                val webViewArg = this.second as WebView
                val request = this.third as WebResourceRequest

                val instanceManager = registrar.bridge

                if (!instanceManager.instanceManager.containsInstance(pigeon_instanceArg)) {
                    A8.u("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = instanceManager.codec()
                    BridgeChannel(
                        instanceManager.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        codec,
                        null
                    ).send(ArgsList.of(pigeon_instanceArg, webViewArg, request), ReplyAdapter(replyHandler, 7))
                }
            }
            // Replaces the tracker's period queue with the built list and refreshes its timelines
            // from the player.
            0 -> {
                val binding = this.first as PlayerBinding
                val update = (this.second as ImmutableList.Builder<Any>).build()
                val collector = binding.collector
                val player = collector.player
                val tracker: PeriodQueueTracker = collector.queueTracker

                tracker.queue = ImmutableList.copyOf(update)
                // Playing and reading periods change only for a non-empty update. An empty list
                // clears the queue but keeps the previous playing and reading periods. The playing
                // period is the first element, and the reading period comes from the third slot.
                if (!update.isEmpty()) {
                    tracker.playingPeriod = update[0] as PeriodId
                    tracker.readingPeriod = this.third as PeriodId
                }

                // currentPeriod is searched only when it is unset. This has to happen after the
                // queue and playing period are assigned, because the search reads them.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = PeriodQueueTracker.findCurrentPeriod(
                        player,
                        tracker.queue,
                        tracker.playingPeriod,
                        tracker.period
                    )
                }

                // Timelines are updated last, so they see the new queue and periods.
                tracker.updateTimelines(player.currentTimeline())
            }

            // Ends the transition of the given view (which may be null) on the group, then hands
            // the effect to the object reached through effect.c.a.
            6 -> {
                val viewGroup = this.first as ViewGroup
                val effect = this.third as f_2
                viewGroup.endViewTransition(this.second as View?)
                (effect.c.a as e0_2).c(effect)

            }
            // Loads the emoji font through the device's default provider on the given executor,
            // and reports any failure to the callback.
            9 -> {
                val holder = this.first as ContextHolder
                val callback = this.second as MetadataRepoLoaderCallback
                val executor = this.third as ThreadPoolExecutor
                try {

                    val provider = DefaultEmojiCompatConfig.create(holder.context)

                    // A device without a provider throws here, which sends it down the failure
                    // path.
                    if (provider == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }

                    val mgr = provider.loader as FontLoader
                    // The executor is assigned under the loader's lock before load is called, so
                    // the loader sees it when loading starts.
                    synchronized(mgr.lock) {
                        mgr.executor = executor
                    }
                    provider.loader.load(LoaderCallback(callback, executor))
                } catch (t: Throwable) {
                    // On failure the executor is shut down, since no load will run on it.
                    callback.onFailed(t)
                    executor.shutdown()
                }
            }
            // Forwards media data for the dispatcher's window index and period id to the listener.
            // The load data may be null.
            3 -> {

                val dispatcher = this.first as EventDispatcher
                val windowIndex = dispatcher.windowIndex
                val listener = this.second
                val loadData = this.third as LoadData?

                (listener as SourceEventListener).onMediaDataReported(windowIndex, dispatcher.periodId, loadData)
            }
            // Decodes image bytes under size limits, runs face detection on the result, and posts
            // either a failure code or the outcome of detection to the method result.
            12 -> {
                val dispatcher = this.first as ResultDispatcher
                // The first decode reads only the image bounds, filling outWidth and outHeight
                // without allocating pixels.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                val bytes = this.second as ByteArray
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                val w = options.outWidth.toLong()
                val h = options.outHeight.toLong()
                // Doubles the sample size until the decoded image fits 3072 px per side and 40 MiB.
                val bitmap: BoundedBitmap? = if (w <= 0 || h <= 0) null else {
                    var sample = 1L
                    var built: BoundedBitmap? = BoundedBitmap()
                    while (sample <= Int.MAX_VALUE) {
                        val sw = w / sample.toDouble()
                        val sh = h / sample.toDouble()
                        if (Math.ceil(sw) <= 3072.0 &&
                            Math.ceil(sh) <= 3072.0 &&
                            4.0 * (Math.ceil(sh) * Math.ceil(sw)) <= 41943040.0
                        ) {
                            val opts = BitmapFactory.Options().apply {
                                inSampleSize = sample.toInt()
                                inPreferredConfig = Bitmap.Config.ARGB_8888
                                inMutable = false
                            }
                            // If the real decode returns null, the bitmap is null and the result
                            // is decode_failed.
                            val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                            if (raw == null) {
                                built = null
                                break
                            }
                            // The decoded bitmap is checked again against the same limits, using
                            // its real dimensions and allocation size. If any limit is exceeded,
                            // it is recycled and replaced by the same no-argument BoundedBitmap as
                            // the rejection path.
                            val decodedBytes = raw.allocationByteCount.toLong()
                            built = if (Math.max(raw.width, raw.height) > 3072L ||
                                raw.width.toLong() * raw.height * 4L > 41943040L ||
                                decodedBytes > 41943040L
                            ) {
                                raw.recycle()
                                BoundedBitmap()
                            } else {
                                // The stored dimensions are the original bounds, not the sampled
                                // ones.
                                BoundedBitmap(raw, false, w.toInt(), h.toInt())
                            }
                            break
                        }
                        sample *= 2
                    }
                    built
                }
                val result = this.third as MethodResult
                when {
                    bitmap == null -> dispatcher.postResult(result, ResultDispatcher.buildResultMap("decode_failed", "bitmap_decode"))
                    bitmap.tooLarge -> dispatcher.postResult(result, ResultDispatcher.buildResultMap("too_large", "decoded_bitmap"))
                    else -> {
                        val decoded = bitmap.bitmap
                        if (decoded == null) {
                            dispatcher.postResult(result, ResultDispatcher.buildResultMap("decode_failed", "bitmap_decode"))
                        } else {

                            // If the detector cannot be built, the decoded bitmap is recycled and
                            // detector_init is posted. The return then ends run() at once.
                            val localOptions = DetectorOptions()
                            val detector = try {
                                val provider = ComponentRegistry.instance().get(DetectorProvider::class.java) as DetectorProvider
                                FaceDetectorClient(
                                    provider.engineFactory.create(localOptions) as DetectorEngine,
                                    provider.executors,
                                    localOptions
                                )
                            } catch (_: Throwable) {
                                decoded.recycle()
                                dispatcher.postResult(result, ResultDispatcher.buildResultMap("failed", "detector_init"))
                                return
                            }
                            // The detection task's listeners receive the dispatcher, the result,
                            // the bitmap and the detector. If starting detection throws, this
                            // branch itself closes the detector, recycles the bitmap and posts a
                            // failure.
                            try {
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                // The creation log takes the elapsed time captured just before,
                                // plus the bitmap's height, width and allocation size.
                                val pigeon_inputImage = InputFrame(decoded)
                                InputFrame.logCreation(
                                    -1, 1, elapsedRealtime, decoded.height, decoded.width,
                                    decoded.allocationByteCount
                                )
                                val task = detector.process(pigeon_inputImage)
                                val action = BranchingAction(dispatcher, result, bitmap, decoded, 1)
                                task.addOnSuccessListener(CctTransportHandler(action, 13))
                                    .addOnFailureListener(TaskListener(28, dispatcher, result))
                                    .addOnCompleteListener(TaskListener(29, detector, decoded))
                            } catch (_: Throwable) {
                                detector.close()
                                decoded.recycle()
                                dispatcher.postResult(result, ResultDispatcher.buildResultMap("failed", "detector"))
                            }
                        }
                    }
                }
            }
            // Delegates to the static ExternalParser.c with the parser, the stream and the
            // metadata, all of which may be null.
            13 -> {
                ExternalParser.c(this.first as ExternalParser, this.second as InputStream?, this.third as Metadata?)
            }
            // Queues a SetUserIdTask on the analytics measurement client for the given user id
            // (which may be null), then completes tcs with null.
            4 -> {
                val userId = this.second as String?
                val tcs = this.third as TaskCompletionSource<Any?>
                val plugin = this.first as AnalyticsPlugin

                try {
                    // Ensure analytics is initialized
                    val analytics = plugin.analytics

                    val measurement = analytics.client
                    // tcs is completed right after execute returns, and exceptions thrown during
                    // the call go to tcs.
                    measurement.execute(SetUserIdTask(measurement, userId, 0))

                    // Complete without a value if everything goes well
                    tcs.setResult(null)
                } catch (e: Exception) {
                    // Set the exception if something goes wrong
                    tcs.setException(e)
                }
            }
            else -> {
                // Writes the PDF bytes to a temporary file in the cache directory, opens a
                // renderer on it, stores the document under its id, and replies with the page
                // count as a string.
                val result = this.third as MethodResult
                val plugin = this.first as PdfViewerPlugin
                val call = this.second as MethodInvocation
                val documentBytes = call.argument("documentBytes") as ByteArray?
                val documentId = call.argument("documentID") as String?
                val password = call.argument("password") as String?
                try {
                    // Missing documentBytes throw at the !! after the file has been created, and
                    // the failure is reported as PDF_RENDERER_ERROR with that exception's message.
                    val file = File.createTempFile(".syncfusion", ".pdf", plugin.context.cacheDir)
                    FileOutputStream(file).use { stream ->
                        stream.write(documentBytes!!)
                    }
                    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    // A password is only used from API 35; below that it is ignored, and an
                    // encrypted document throws SecurityException, reported as PASSWORD_ERROR.
                    // When opening fails, the descriptor is closed and the file deleted before the
                    // error is reported.
                    val renderer: PdfRenderer = try {
                        if (Build.VERSION.SDK_INT >= 35 && password != null) {
                            PdfViewerPlugin.openWithPassword(descriptor, password)
                        } else {
                            PdfRenderer(descriptor)
                        }
                    } catch (e: Exception) {
                        descriptor.close()
                        file.delete()
                        throw e
                    }
                    // The descriptor stays open inside the stored document, because the renderer
                    // reads from it after this branch returns.
                    val document = OpenDocument()
                    document.renderer = renderer
                    document.descriptor = descriptor
                    plugin.documents.put(documentId, document)
                    val pageCount = renderer.pageCount
                    // The file is deleted while its descriptor is still open. Under POSIX
                    // semantics, an open descriptor stays readable after its file is unlinked.
                    file.delete()
                    result.success(pageCount.toString())
                } catch (e: SecurityException) {
                    result.error("PASSWORD_ERROR", "Incorrect password or document is encrypted", null)
                } catch (e: Exception) {
                    result.error("PDF_RENDERER_ERROR", e.message, null)
                }
            }
        }
    }


}
