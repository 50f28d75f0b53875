/*
 * Carries a kind code, a target and an argument, and run casts target and arg to the types that
 * kind expects before doing one action. The actions include delivering results to a MethodResult,
 * posting a JavaScript channel message over a pigeon BridgeChannel, chaining a SerialExecutor,
 * filling deferred providers and sets, and completing a task source from a Callable. Others feed
 * encoded samples to a SampleWriter, run an audio recording loop, and send bytes, states or errors
 * to event sinks. Callers must pair each kind with matching target and arg types: a target of the
 * wrong type fails its cast when run executes. Unlisted kinds, such as the 22 posted by
 * MainThreadResult, go to the else branch, which behaves like kind 0.
 */
package flutter.channel

import callbacks.PostMessageReply

import observers.CallbackObserver

import plugin.MethodResult

import executor.SerialExecutor

import android.content.Intent
import android.media.MediaFormat
import android.os.StrictMode

import androidx.fragment.app.A_2
import androidx.fragment.app.I_2

import com.google.android.gms.internal.mlkit_vision_face_bundled.A8
import com.razorpay.razorpay_flutter.RazorpayDelegate

import host.HostCallback

import tasks.TaskHolder

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import app.glue.BridgeChannel
import app.transport.JsChannelProxy
import app.transport.ReplyAdapter

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore

import components.DeferredProvider
import components.DeferredSet

import inject.ValueProvider

import events.Event
import events.EventHandler

import concurrent.PriorityThreadFactory

import holders.StateHolder

import encoder.AudioEncoder
import encoder.EncodedSample
import encoder.SampleWriter

import recorder.RecordThread

import audio.AudioReader
import audio.RecordState

import bytestream.ByteStreamHandler

import statestream.StateStreamHandler

import org.apache.tika.embedder.ExternalEmbedder
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter

// Runs one of several posted actions, selected by kind.
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val arg: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            // The success is passed to the wrapped delegate on whichever thread runs this;
            // MainThreadResult posts it to the main looper.
            0 -> (target as MainThreadResult).delegate.success(arg)
            1 -> FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(target as Intent?, arg as CountDownLatch?)
            2 -> ExternalEmbedder.a(target as InputStream?, arg as OutputStream?)
            3 -> RazorpayDelegate.a(target as RazorpayDelegate?, arg as String?)
            4 -> {
                // Adds a CallbackObserver built with the callback and the fragment to the
                // fragment's lifecycle.
                val fragment = target as A_2
                val callback = arg as HostCallback?
                fragment.lifecycle.a(CallbackObserver(1, callback, fragment))
            }
            5 -> {
                // The state is read when run executes, not when the runnable is posted, so the
                // handler receives the latest value.
                val state = (target as StateHolder).state
                (arg as I_2).a(state)
            }
            6 -> {
                val callback = PostMessageReply(1)
                val jsChannel = target as JsChannelProxy
                val manager = jsChannel.api
                val message = arg as String
                val instanceManager = manager.registrar
                // When the channel is not in the instance manager, this branch calls A8.u and
                // sends no message.
                if (!instanceManager.instanceManager.containsInstance(jsChannel)) {
                    A8.u(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        "",
                    )
                } else {
                    val codec = instanceManager.codec()
                    val binaryMessenger = instanceManager.messenger
                    // The pigeon message is the list [channel, message] in that order, encoded
                    // with the registrar's codec.
                    val listEncoder = listOf(jsChannel, message)
                    // The reply from Dart goes through ReplyAdapter, which wraps
                    // PostMessageReply(1).
                    val reply = ReplyAdapter(callback, 16)
                    BridgeChannel(
                        binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec,
                        null,
                    ).send(listEncoder, reply)
                }
            }
            7 -> {
                val executor = target as SerialExecutor
                val r = arg as Runnable
                try {
                    r.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            8 -> {
                val provider = target as DeferredProvider
                val newDelegate = arg as ValueProvider?
                if (provider.delegate !== DeferredProvider.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // The handler is taken and cleared and the delegate is set under the provider's
                // lock, and the handler is then invoked outside that lock.
                val handler = synchronized(provider) {
                    val previous = provider.handler
                    provider.handler = null
                    provider.delegate = newDelegate
                    previous
                }
                // The waiting handler must be present, and is told of the new provider.
                handler!!(newDelegate)
            }
            9 -> {
                val set = target as DeferredSet
                val value = arg as ValueProvider?
                synchronized(set) {
                    val list = set.values
                    // A null values list means the set has not been materialized, so the provider
                    // is queued unresolved. Otherwise it is resolved at once with get(), and a
                    // null provider there throws.
                    if (list == null) {
                        set.pendingProviders.add(value)
                    } else {
                        list.add(value!!.get())
                    }
                    Unit
                }
            }
            // The handler is the key of the map entry; the entry's value is not used.
            10 -> ((target as Map.Entry<*, *>).key as EventHandler).handle(arg as Event?)
            // Unlike kind 0, this delivers the success directly on the running thread.
            11 -> (target as MethodResult).success(arg)
            12 -> {
                val factory = target as PriorityThreadFactory
                // The priority and StrictMode policy are set on the current thread before the
                // runnable runs, and they stay on that thread afterwards.
                android.os.Process.setThreadPriority(factory.priority)
                factory.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                (arg as Runnable).run()
            }
            13 -> {
                val callable = target as Callable<*>
                val tcs = (arg as TaskHolder).source
                try {
                    // Exceptions complete the source with an error, but an Error thrown by call
                    // propagates and leaves the source unset.
                    tcs.set(callable.call())
                } catch (e: Exception) {
                    tcs.setException(e)
                }
            }
            14 -> {
                val writer = target as SampleWriter
                // A released writer drops the sample. Otherwise samples pile up and are drained
                // only once trackIndex is 0 or higher.
                if (!writer.released) {
                    writer.pendingSamples.add(arg as EncodedSample?)
                    if (writer.trackIndex >= 0) writer.drainPending()
                }
            }
            15 -> {
                val writer = target as SampleWriter
                // The semaphore is stored even before the track is ready; draining waits for a
                // track index of 0 or higher, as in kind 14.
                writer.stopSemaphore = arg as Semaphore?
                if (writer.trackIndex >= 0) writer.drainPending()
            }
            16 -> ExternalParser.b(target as Process?, arg as InputStream?)
            17 -> AsyncProcessor.a(target as AsyncProcessor?, arg as TotalCounter?)
            18 -> {
                val thread = target as RecordThread
                val ready = arg as CountDownLatch
                var encoder: AudioEncoder? = null
                var capture: AudioReader? = null
                // Setup order: the reader starts recording, the encoder starts, the reader is
                // published and listeners are notified, and only then is the latch released so the
                // waiting caller proceeds. capture is assigned before startRecording and encoder
                // before start, so whatever was created gets released if a later step throws.
                try {
                    val encoding = thread.encoderFactory().create(thread.config, thread)
                    val created = encoding.first as AudioEncoder
                    val format = encoding.second as MediaFormat
                    val reader = AudioReader(thread.config, format)
                    capture = reader
                    reader.audioRecord.startRecording()
                    encoder = created
                    created.start()
                    thread.reader = reader
                    thread.notifyStarted()
                    ready.countDown()
                    while (thread.isRecording()) {
                        // Pausing needs both a pauseToken and the paused flag. It sends PAUSE and
                        // blocks on pauseSemaphore until that semaphore is released.
                        if (thread.pauseToken != null && thread.paused.get()) {
                            thread.listener.stateSink.send(RecordState.PAUSE)
                            thread.pauseSemaphore.acquire()
                        } else {
                            val bytes = reader.read()
                            // Empty reads are skipped and not encoded, and the loop checks
                            // isRecording again.
                            if (bytes.isEmpty()) continue
                            created.encode(bytes)
                        }
                    }
                } catch (e: Exception) {
                    thread.listener.onError(e)
                } finally {
                    // Counting down again wakes a caller that is still waiting when setup threw.
                    // On a latch already at zero, countDown has no effect.
                    ready.countDown()
                    thread.reader = null
                    // When creating the encoder fails, both capture and encoder are still null at
                    // this point.
                    thread.release(capture, encoder)
                }
            }
            19 -> {
                val sink = (target as ByteStreamHandler).sink
                // With no sink attached, the bytes are dropped.
                sink?.success(arg as ByteArray?)
            }
            20 -> {
                val pending = (target as StateStreamHandler).eventSink
                // The sink receives the state's value, not the RecordState object itself.
                pending?.success((arg as RecordState).value)
            }
            21 -> {
                val pending = (target as StateStreamHandler).eventSink
                if (pending != null) {
                    val e = arg as Exception
                    // Errors go out with code "-1", the exception message, and the exception as
                    // details, and are dropped when no sink is set.
                    pending.error("-1", e.message, e)
                }
            }
            else -> (target as MainThreadResult).delegate.success(arg)
        }
    }
}
