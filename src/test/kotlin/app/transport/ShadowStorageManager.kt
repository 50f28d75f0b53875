// Stand-in for the device's storage allocation (Robolectric shadow of StorageManager on the app's file system).
package app.transport

import android.os.storage.StorageManager
import java.io.File
import java.io.IOException
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Extends Robolectric's StorageManager shadow, so methods not overridden keep its behaviour while
 * these three use the real files directory.
 */
@Implements(StorageManager::class)
class ShadowStorageManager : org.robolectric.shadows.ShadowStorageManager() {
    /**
     * Every path maps to the default volume, so callers pass that UUID back to the methods below.
     */
    @Implementation
    fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    /**
     * Ignores the UUID and reports the usable space of the app's files directory.
     */
    @Implementation
    fun getAllocatableBytes(storageUuid: UUID) = RuntimeEnvironment.getApplication().filesDir.usableSpace

    @Implementation
    fun allocateBytes(storageUuid: UUID, bytes: Long) {
        // Nothing is reserved: a request within the reported space returns normally, and a larger
        // one throws IOException.
        if (bytes > getAllocatableBytes(storageUuid)) throw IOException("Failed to allocate $bytes bytes")
    }
}
