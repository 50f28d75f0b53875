/*
 * Implements a one-argument function whose behaviour depends on kind, reusing the four constructor
 * slots with different meanings for each kind. Kind 0 takes a sign-in result and, unless the
 * signal is cancelled, starts HiddenActivity with its pending intent, reporting launch failures
 * through a CallbackTask on the executor. Kind 1 maps detected face boxes from bitmap to source
 * coordinates, pads them, merges heavily overlapping ones and posts a map of the boxes to a
 * MethodResult. Any other kind records a string in a preference store and keeps a running count,
 * evicting the smallest stored string at the limit.
 */
package credentials

import android.content.Intent
import android.graphics.Rect
import android.os.CancellationSignal

import androidx.credentials.playservices.controllers.identityauth.HiddenActivity
import androidx.datastore.preferences.core.stringSetPreferencesKey

import auth.SignInResult

import base.BaseController

import callback.CredentialCallback

import com.google.common.base.Preconditions

import controllers.CallbackTask
import controllers.CancellationHelper

import detection.DetectedFace

import prefs.MutablePrefs
import prefs.PrefKey
import prefs.getOrDefault

import plugin.MethodResult

import app.support.BoundedBitmap
import support.BoundingBox
import app.support.ResultDispatcher

import v4.RecordStorage

/**
 * The slots have no fixed types: each branch of invoke casts them, so a caller must pass objects
 * that match the kind, or a ClassCastException follows.
 */
class BranchingAction(
    val signal: Any?,
    val controller: Any?,
    val executor: Any?,
    val extra: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    /**
     * Kinds 0 and 1 return Unit and the remaining kind returns null; results leave only through
     * the callback, the dispatcher or the store.
     */
    override operator fun invoke(result: Any?): Any? {
        when (kind) {
            0 -> {
                val resultIntentSender = result as SignInResult
                val cancellationSignal = signal as CancellationSignal?
                if (!CancellationHelper.isCancelled(cancellationSignal)) {
                    val signInController = controller as SignInController
                    val intent = Intent(signInController.context, HiddenActivity::class.java)
                    // The intent is prepared with the controller's main-thread receiver and the
                    // "BEGIN_SIGN_IN" tag before the pending intent is attached; the activity is
                    // started from the controller's context.
                    BaseController.prepareIntent(signInController.mainHandler, intent, "BEGIN_SIGN_IN")
                    intent.putExtra(
                        "EXTRA_FLOW_PENDING_INTENT",
                        resultIntentSender.pendingIntent
                    )
                    // Any exception from startActivity stops here; the caller learns of it only
                    // through the callback task, which runs on the supplied executor.
                    try {
                        signInController.context.startActivity(intent)
                    } catch (e: Exception) {
                        // Cancellation is checked again because it can arrive while the launch is
                        // attempted; a cancelled request gets no callback.
                        if (!CancellationHelper.isCancelled(cancellationSignal)) {
                            val callback = extra as CredentialCallback?
                            (executor as java.util.concurrent.Executor).execute(
                                CallbackTask(callback, 8)
                            )
                        }
                    }
                }
                return kotlin.Unit
            }

            1 -> {
                @Suppress("UNCHECKED_CAST")
                val faces = result as List<DetectedFace>
                val resultDispatcher = signal as ResultDispatcher
                val boundedBitmap = executor as BoundedBitmap
                // The source size is the target coordinate space, and the bitmap size read for
                // each face is the space the detected boxes are in.
                val sourceHeight = boundedBitmap.sourceHeight
                val sourceWidth = boundedBitmap.sourceWidth
                val scaledFaceBounds = ArrayList<BoundingBox>()
                val iterator = faces.iterator()
                while (iterator.hasNext()) {
                    val face = iterator.next()
                    val bounds = face.boundingBox
                    val bitmap = extra as android.graphics.Bitmap
                    val bitmapWidth = bitmap.width
                    val bitmapHeight = bitmap.height
                    // Any non-positive dimension yields an empty Rect, which the width and height
                    // test below then drops.
                    val mappedBox = if (
                        bitmapWidth <= 0 || bitmapHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0
                    ) {
                        Rect()
                    } else {
                        // Left and top are floored and right and bottom are ceiled, so the scaled
                        // box never shrinks; for a 100x100 bitmap and a 400x200 source, the scales
                        // are 4 and 2, and box (10,20,30,40) becomes (40,40,120,80).
                        val scaleFactorWidth = sourceWidth.toDouble() / bitmapWidth.toDouble()
                        val scaleFactorHeight = sourceHeight.toDouble() / bitmapHeight.toDouble()
                        Rect(
                            Math.floor((bounds.left.toDouble() * scaleFactorWidth)).toInt(),
                            Math.floor((bounds.top.toDouble() * scaleFactorHeight)).toInt(),
                            Math.ceil((bounds.right.toDouble() * scaleFactorWidth)).toInt(),
                            Math.ceil((bounds.bottom.toDouble() * scaleFactorHeight)).toInt()
                        )
                    }
                    val mappedBounds = if (mappedBox.width() <= 0 || mappedBox.height() <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
                        null
                    } else {
                        // Each side is padded by a quarter of the box size, but by at least 12
                        // pixels; for the 80x40 box above, the margins are 20 and 12, giving
                        // (20,28,140,92) before clamping.
                        val marginWidth = Math.max(mappedBox.width() * 0.25f, 12f)
                        val marginHeight = Math.max(mappedBox.height() * 0.25f, 12f)
                        // Padded edges are clamped to 0 and the source size before checkPositionIndex.
                        val left = Preconditions.checkPositionIndex(
                            Math.floor(Math.max(0f, mappedBox.left - marginWidth).toDouble()).toInt(),
                            sourceWidth
                        )
                        val top = Preconditions.checkPositionIndex(
                            Math.floor(Math.max(0f, mappedBox.top - marginHeight).toDouble()).toInt(),
                            sourceHeight
                        )
                        // checkPositionIndex accepts values from 0 up to the size inclusive and
                        // throws IndexOutOfBoundsException otherwise; left and top are clamped
                        // only at 0, and right and bottom only at the size.
                        val right = Preconditions.checkPositionIndex(
                            Math.ceil(Math.min(sourceWidth.toFloat(), mappedBox.right + marginWidth).toDouble()).toInt(),
                            sourceWidth
                        )
                        val bottom = Preconditions.checkPositionIndex(
                            Math.ceil(Math.min(sourceHeight.toFloat(), mappedBox.bottom + marginHeight).toDouble()).toInt(),
                            sourceHeight
                        )
                        val candidate = BoundingBox(left, top, right, bottom)
                        // A box that collapses after clamping, such as one whose left edge sits at
                        // the source width, is dropped instead of being emitted.
                        if (right <= left || bottom <= top) null else candidate
                    }
                    if (mappedBounds != null) {
                        scaledFaceBounds.add(mappedBounds)
                    }
                }

                // Merge boxes whose intersection over union is at least 0.5
                val merged = scaledFaceBounds.toMutableList()
                // mergedSize bounds the outer loop and is refreshed after each merge, while the
                // inner loop reads merged.size directly.
                var mergedSize = merged.size
                var i = 0
                while (i < mergedSize) {
                    var j = i + 1
                    while (j < merged.size) {
                        val first = merged[i]
                        val second = merged[j]
                        val intersectLeft = Math.max(first.left, second.left)
                        val intersectTop = Math.max(first.top, second.top)
                        val intersectRight = Math.min(first.right, second.right)
                        val intersectBottom = Math.min(first.bottom, second.bottom)
                        val intersectWidth = Math.max(0, intersectRight - intersectLeft)
                        val intersectHeight = Math.max(0, intersectBottom - intersectTop)
                        val intersectArea = intersectWidth.toLong() * intersectHeight.toLong()
                        // Areas use Long so large boxes cannot overflow an Int; for example,
                        // (0,0,10,10) and (0,0,10,20) intersect in 100, have areas 100 and 200 and
                        // a union of 200, so their overlap is 0.5 and they merge.
                        val overlap = if (intersectArea == 0L) {
                            0f
                        } else {
                            val firstArea = (first.right - first.left).toLong() * (first.bottom - first.top)
                            val secondArea = (second.right - second.left).toLong() * (second.bottom - second.top)
                            val unionArea = firstArea + secondArea - intersectArea
                            if (unionArea > 0L) intersectArea.toFloat() / unionArea.toFloat() else 0f
                        }
                        if (overlap >= 0.5f) {
                            val a = merged[i]
                            val b = merged[j]
                            // The enclosing box of both replaces the earlier entry and the later
                            // one is removed, so the list shrinks by one on each merge, which
                            // limits how often the scan restarts.
                            merged[i] = BoundingBox(
                                Math.min(a.left, b.left),
                                Math.min(a.top, b.top),
                                Math.max(a.right, b.right),
                                Math.max(a.bottom, b.bottom)
                            )
                            merged.removeAt(j)
                            mergedSize = merged.size
                            // Rescan from the first box after a merge
                            i = -1
                            break
                        }
                        j++
                    }
                    // After a merge, i was set to -1, so this increment restarts the outer loop at
                    // index 0, because the enlarged box may now overlap boxes it was already
                    // compared with.
                    i++
                }
                // The result holds status "completed", the source width and height, and one map
                // per merged box with left, top, right and bottom in source coordinates.
                val payloadEntries = arrayOf(
                    kotlin.Pair("status", "completed"),
                    kotlin.Pair("inputWidth", sourceWidth),
                    kotlin.Pair("inputHeight", sourceHeight),
                    kotlin.Pair(
                        "boxes",
                        java.util.ArrayList<Any?>(
                            merged.size
                        ).apply {
                            val mergedIterator = merged.iterator()
                            while (mergedIterator.hasNext()) {
                                val bounds = mergedIterator.next()
                                add(
                                    mapOf(
                                        kotlin.Pair("left", bounds.left),
                                        kotlin.Pair("top", bounds.top),
                                        kotlin.Pair("right", bounds.right),
                                        kotlin.Pair("bottom", bounds.bottom),
                                    )
                                )
                            }
                        },
                    ),
                )
                val payload = mapOf(*payloadEntries)
                // The controller slot is cast to MethodResult here and handed to the dispatcher
                // together with the payload.
                resultDispatcher.postResult(controller as MethodResult, payload)
                return kotlin.Unit
            }

            else -> {
                val store = result as MutablePrefs
                val storage = signal as RecordStorage
                val stickyTimestamp = controller as String
                val canonicalAccount = executor as String
                val userAccountsKey = extra as PrefKey
                var activeAccount = getOrDefault(store, RecordStorage.lastValueKey, "") as String
                // When the incoming value equals the last recorded one, the count and the last
                // value stay untouched; the value is re-added to the account set only after
                // removeValue, and only when findKeyFor returns a record whose name differs from
                // canonicalAccount.
                if (activeAccount == stickyTimestamp) {
                    val latestRecord = storage.findKeyFor(store, stickyTimestamp)
                    if (latestRecord == null || latestRecord.name == canonicalAccount) {
                        return null
                    }
                    // Removal and the set update run under the storage lock, so another invocation
                    // synchronised on the same storage cannot interleave between them.
                    synchronized(storage) {
                        storage.removeValue(store, stickyTimestamp)
                        @Suppress("UNCHECKED_CAST")
                        val userAccounts = HashSet(
                            getOrDefault(store, userAccountsKey, HashSet<String>()) as Collection<String>
                        )
                        userAccounts.add(stickyTimestamp)
                        store.putStringSet(userAccountsKey, userAccounts)
                        return null
                    }
                }
                var currentSize = getOrDefault(store, RecordStorage.countKey, 0L) as Long
                // At the limit, drop the smallest stored value before adding a new one
                if (currentSize + 1L == 30L) {
                    // Eviction happens only when the count is exactly 29; the count is read again
                    // inside the lock, and the new count is one less than that fresh value.
                    synchronized(storage) {
                        val storedSize = getOrDefault(store, RecordStorage.countKey, 0L) as Long
                        var oldestKey = ""
                        var oldestRecord: String? = null
                        var oldestRecords: Set<String> = HashSet()
                        // Every set-valued entry in the store is scanned for the string that sorts
                        // first by compareTo; on ties the first one met is kept, together with its
                        // set and key name.
                        for ((key, value) in store.asMap()) {
                            if (value !is Set<*>) continue
                            @Suppress("UNCHECKED_CAST")
                            val candidateSet = value as Set<String>
                            for (candidate in candidateSet) {
                                if (oldestRecord == null || oldestRecord.compareTo(candidate) > 0) {
                                    oldestKey = key.name
                                    oldestRecord = candidate
                                    oldestRecords = candidateSet
                                }
                            }
                        }
                        val trimmedSet = HashSet<String?>(oldestRecords)
                        trimmedSet.remove(oldestRecord)
                        // The trimmed set is written back under a string-set key built from the
                        // recorded key name.
                        store.putStringSet(stringSetPreferencesKey(oldestKey), trimmedSet)
                        currentSize = storedSize - 1L
                        store.put(RecordStorage.countKey, currentSize)
                    }
                }
                @Suppress("UNCHECKED_CAST")
                val accountsSet = HashSet(
                    getOrDefault(store, userAccountsKey, HashSet<String>()) as Collection<String>
                )
                // Adding a value already in the set leaves the set unchanged, yet the count below
                // still rises by one.
                accountsSet.add(stickyTimestamp)
                store.putStringSet(userAccountsKey, accountsSet)
                store.put(RecordStorage.countKey, currentSize + 1L)
                // The stored value becomes the last recorded value, which the equality check above
                // compares against on the next call.
                store.put(RecordStorage.lastValueKey, stickyTimestamp)
                return null
            }
        }
    }
}
