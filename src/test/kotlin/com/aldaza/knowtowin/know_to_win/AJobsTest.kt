/*
 * Starts MainActivity under Robolectric and talks to its channels as Dart would: call sends a
 * MethodInvocation through the engine's messenger and pumps the main looper until the reply
 * arrives. Tests cover the channels present at start, face boxes on drawn images, input checks,
 * device and secure storage, sidecar text protection, teardown, crash-restart limits,
 * MainThreadResult and NativePlugin registration. Each test first installs a counting default
 * uncaught handler, so the activity's crash guard wraps it, and afterwards restores the handler
 * found before.
 */
package com.aldaza.knowtowin.know_to_win

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.os.storage.StorageManager
import app.cache.ObjectCache
import app.channel.PluginChannelHandler
import app.plugin.NativePlugin
import app.support.CrashGuardHandler
import channel.MethodInvocation
import engine.AppEngine
import flutter.channel.MainThreadResult
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plugin.MethodResult

@RunWith(RobolectricTestRunner::class)
class AJobsTest {
    /**
     * JUnit builds a new instance per test, so this is the handler in force before each test.
     */
    private val old = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Counts crashes passed on to the handler installed in start; crashGuard expects every crash
     * to reach it.
     */
    private var crashes = 0
    private lateinit var ctl: org.robolectric.android.controller.ActivityController<MainActivity>
    private val act get() = ctl.get()
    /**
     * Map from channel name to handler on the live engine's messenger.
     */
    private val handlers get() = act.flutterEngine!!.dartExecutor.messenger.handlers
    private val face = "know_to_win/marksheet_face_detector"

    @Before fun start() {
        // Installed before setup so the activity finds this handler already in place.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> crashes++ }
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Puts back the handler captured at construction, undoing both this test's handler and the
     * crash guard.
     */
    @After fun restore() = Thread.setDefaultUncaughtExceptionHandler(old)

    /**
     * done is kept apart from r so that a null reply still counts as answered.
     */
    private fun call(ch: String, m: String?, args: Any? = null): Any? {
        var r: Any? = null
        var done = false
        act.flutterEngine!!.dartExecutor.messenger.handleMessageFromDart(ch, MethodInvocation(m, args)) { r = it; done = true }
        // Up to 10,000 rounds of idling plus a 2 ms sleep, about 20 s, wait for replies that
        // worker threads post back to the main looper.
        repeat(10000) { if (!done) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) } }
        // Fails the test if no reply arrived.
        assertTrue(done)
        return r
    }

    /**
     * device_storage replies come as a list whose first element is the value; a null reply stays
     * null.
     */
    private fun store(m: String, args: Any? = null) = (call("know_to_win/device_storage", m, args) as List<*>?)?.get(0)
    /**
     * Face replies likewise wrap the result map in a list.
     */
    private fun detect(args: Any?) = (call(face, "detectFaces", args) as List<*>)[0] as Map<*, *>

    private fun image(w: Int, h: Int, fmt: String, vararg ovals: IntArray): ByteArray {
        // Blue background with filled ovals in a skin tone, each given as left, top, right, bottom
        // and turned into width and height for fillOval.
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.BLUE
        g.fillRect(0, 0, w, h)
        g.color = Color(224, 172, 140)
        for (o in ovals) g.fillOval(o[0], o[1], o[2] - o[0], o[3] - o[1])
        // Encoded with ImageIO in the named format.
        return ByteArrayOutputStream().also { ImageIO.write(img, fmt, it) }.toByteArray()
    }

    /**
     * Checks status and input size, then each box edge against the expected one within tol pixels,
     * in order.
     */
    private fun boxes(r: Map<*, *>, w: Int, h: Int, tol: Int, vararg e: IntArray) {
        assertEquals(listOf("completed", w, h), listOf(r["status"], r["inputWidth"], r["inputHeight"]))
        val b = r["boxes"] as List<*>
        assertEquals(e.size, b.size)
        b.forEachIndexed { i, m -> listOf("left", "top", "right", "bottom").forEachIndexed { k, key -> assertEquals(e[i][k].toDouble(), ((m as Map<*, *>)[key] as Int).toDouble(), tol.toDouble()) } }
    }

    @Test fun startUp() {
        // Exactly three channels exist at start, and the activity has replaced the default
        // uncaught handler with its crash guard.
        assertEquals(setOf(face, "know_to_win/device_storage", PluginChannelHandler.CHANNEL), handlers.keys)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashGuardHandler)
    }

    @Test fun detectFaces() {
        val two = arrayOf(intArrayOf(40, 60, 120, 160), intArrayOf(240, 80, 320, 180))
        // Expected boxes pad each oval by about a quarter of its size per side: the 80 by 100 oval
        // at 40..120, 60..160 becomes 20..140, 36..185.
        val want = arrayOf(intArrayOf(20, 36, 140, 185), intArrayOf(220, 56, 340, 205))
        boxes(detect(image(400, 300, "png", *two)), 400, 300, 1, *want)
        // JPEG is lossy, so edges may move by 2.
        boxes(detect(image(400, 300, "jpg", *two)), 400, 300, 2, *want)
        // The 720 px oval pads by 180 to 820..1900 across, while top and bottom are clipped to the
        // image at 0 and 800.
        boxes(detect(image(6400, 800, "png", intArrayOf(1000, 40, 1720, 760))), 6400, 800, 8, intArrayOf(820, 0, 1900, 800))
        // An unknown method gets a null reply.
        assertNull(call(face, "other", null))
    }

    @Test fun detectFacesStatuses() {
        // Rejected inputs report zero size, no boxes and a reason.
        fun status(s: String, r: String) = mapOf("status" to s, "inputWidth" to 0, "inputHeight" to 0, "boxes" to emptyList<Any>(), "reason" to r)
        assertEquals(status("invalid_input", "empty_input"), detect(ByteArray(0)))
        // 26214401 bytes, one past 25 MiB, are refused before decoding.
        assertEquals(status("too_large", "encoded_bytes"), detect(ByteArray(26214401)))
        // A GIF header is not an accepted format.
        assertEquals(status("invalid_input", "unsupported_format"), detect("GIF89a".toByteArray()))
        // A header that passes the format check, followed by 40 zero bytes, fails in bitmap
        // decoding instead.
        assertEquals(status("decode_failed", "bitmap_decode"), detect(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + ByteArray(40)))
        // Bytes may also arrive in a map under "bytes"; a 10 px oval yields a completed result
        // with no boxes.
        boxes(detect(mapOf("bytes" to image(400, 300, "png", intArrayOf(100, 100, 110, 110)))), 400, 300, 0)
    }

    @Test fun storage() {
        // Storage is reported as supported, with positive usable and allocatable bytes.
        val info = store("getStorageInfo") as Map<*, *>
        assertEquals(true, info["supported"])
        assertTrue((info["usableBytes"] as Long) > 0)
        assertTrue((info["allocatableBytes"] as Long) > 0)
        // Zero bytes is refused, 1024 succeeds, and half of Long.MAX_VALUE exceeds the space and
        // reports false rather than throwing.
        assertEquals(false, store("allocateBytes", mapOf("bytes" to 0)))
        assertEquals(true, store("allocateBytes", mapOf("bytes" to 1024)))
        assertEquals(false, store("allocateBytes", mapOf("bytes" to Long.MAX_VALUE / 2)))
        // Opening settings returns true and starts the storage-management activity.
        assertEquals(true, store("openStorageSettings"))
        assertEquals(StorageManager.ACTION_MANAGE_STORAGE, shadowOf(act).nextStartedActivity.action)
        // Unknown and null methods both get null replies.
        assertNull(call("know_to_win/device_storage", "nope"))
        assertNull(call("know_to_win/device_storage", null))
    }

    @Test fun secureStorage() {
        assertEquals(true, store("secureWrite", mapOf("key" to "k", "value" to "v1")))
        // A written value reads back as written.
        assertEquals("v1", store("secureRead", mapOf("key" to "k")))
        val saved = act.getSharedPreferences("ktw_durable_secure_storage", Context.MODE_PRIVATE).getString("k", null)!!
        // The stored preference is not the plain value: 16 Base64 characters, a dot, then more
        // Base64.
        assertTrue(Regex("[A-Za-z0-9+/=]{16}\\.[A-Za-z0-9+/=]+").matches(saved))
        assertEquals(true, store("secureDelete", mapOf("key" to "k")))
        assertNull(store("secureRead", mapOf("key" to "k")))
        store("secureWrite", mapOf("key" to "k", "value" to "v2"))
        // Clear removes keys written before it.
        assertEquals(true, store("secureClear"))
        assertNull(store("secureRead", mapOf("key" to "k")))
        // An empty key is refused on write and delete and reads as null.
        assertEquals(false, store("secureWrite", mapOf("key" to "", "value" to "v")))
        assertNull(store("secureRead", mapOf("key" to "")))
        assertEquals(false, store("secureDelete", mapOf("key" to "")))
    }

    @Test fun sidecar() {
        val p = store("protectSidecar", mapOf("clearText" to "hi")) as String
        // The output is two dot-separated Base64 parts of 16 and 24 characters.
        assertEquals(listOf(16, 24), p.split('.').map { it.length })
        assertEquals("hi", store("unprotectSidecar", mapOf("protectedText" to p)))
        // Changing the third-from-last character between A and B, always to a different letter,
        // makes unprotect return null, so a changed text is detected.
        val t = p.dropLast(3) + (if (p[p.length - 3] == 'A') 'B' else 'A') + p.takeLast(2)
        assertNull(store("unprotectSidecar", mapOf("protectedText" to t)))
        // Text without a dot is rejected as null.
        assertNull(store("unprotectSidecar", mapOf("protectedText" to "nodot")))
        // A null input to encrypt yields null.
        assertNull(MainActivity.encrypt("x", null))
    }

    @Test fun teardown() {
        // Messenger and worker are taken while the activity is alive and checked after destroy.
        val messenger = act.flutterEngine!!.dartExecutor.messenger
        val worker = act.faceDetector!!.executor
        // Full teardown removes the face and plugin channels; a later face call is still answered,
        // with null, and the detector's worker is shut down.
        ctl.pause().stop().destroy()
        assertFalse(face in messenger.handlers || PluginChannelHandler.CHANNEL in messenger.handlers)
        assertNull(call(face, "detectFaces", image(400, 300, "png")))
        assertTrue(worker.isShutdown)
    }

    @Suppress("DEPRECATION")
    @Test fun crashGuard() {
        // The guard is checked on a recreated activity.
        ctl.recreate()
        // Robolectric's nextScheduledAlarm removes the alarm it returns, so each check sees only
        // alarms scheduled since the last one.
        val am = shadowOf(act.getSystemService(AlarmManager::class.java))
        val prefs = act.getSharedPreferences("crash_guard", Context.MODE_PRIVATE)
        // Returns the time just before handing an Error to the current default handler, the crash
        // guard.
        fun crash() = System.currentTimeMillis().also { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error()) }
        repeat(2) {
            val now = crash()
            val alarm = am.nextScheduledAlarm!!
            assertEquals(AlarmManager.RTC, alarm.type)
            // The first two crashes each schedule an RTC restart 1.5 to 3 s after the crash, with
            // request code 42.
            assertTrue(alarm.triggerAtTime - now in 1500..3000)
            assertEquals(42, shadowOf(alarm.operation).requestCode)
        }
        crash()
        // The third crash schedules nothing, but it is still counted, stored and passed on.
        assertNull(am.nextScheduledAlarm)
        assertEquals(3, prefs.getInt("count", 0))
        assertEquals(3, crashes)
        // Moving first_at back 600,001 ms, just past ten minutes, makes the next crash restart the
        // count at 1 and schedule again.
        prefs.edit().putLong("first_at", System.currentTimeMillis() - 600_001).commit()
        crash()
        assertEquals(1, prefs.getInt("count", 0))
        assertNotNull(am.nextScheduledAlarm)
    }

    @Test fun mainThreadResult() {
        val main = Thread.currentThread()
        // Both modes must behave the same.
        for (mode in 0..1) {
            val seen = ArrayList<Any?>()
            // Records the arguments, followed by whether the call ran on the test's main thread.
            fun on(vararg v: Any?) = seen.addAll(v.toList() + (Thread.currentThread() == main))
            val rec = object : MethodResult {
                override fun success(result: Any?) { on(result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { on(errorCode, errorMessage, errorDetails) }
                override fun notImplemented() { on("n") }
            }
            // All three callbacks are fired from a background thread.
            Thread { MainThreadResult(rec, mode).run { success(1); error("c", "m", 2); notImplemented() } }.apply { start(); join() }
            shadowOf(Looper.getMainLooper()).idle()
            // After idling, each callback has run on the main thread with its arguments, in the
            // order made.
            assertEquals(listOf(1, true, "c", "m", 2, true, "n", true), seen)
        }
    }

    @Test fun nativePlugin() {
        val engine = AppEngine(act)
        val plugin = NativePlugin()
        // Adding the plugin registers its channel on the engine's messenger.
        engine.plugins.add(plugin)
        assertTrue(PluginChannelHandler.CHANNEL in engine.dartExecutor.messenger.handlers)
        // The private caches are read by reflection and filled, so their emptying can be seen.
        val caches = listOf("detectorCache", "trackerCache").map { NativePlugin::class.java.getDeclaredField(it).apply { isAccessible = true }.get(plugin) as ObjectCache }
        caches.forEach { it.items["x"] = 1 }
        // Destroying the engine removes the channel and empties both caches.
        engine.destroy()
        assertFalse(PluginChannelHandler.CHANNEL in engine.dartExecutor.messenger.handlers)
        assertTrue(caches.all { it.items.isEmpty() })
    }
}
