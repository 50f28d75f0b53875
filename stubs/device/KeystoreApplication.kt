// Stand-in for the device's "AndroidKeyStore" JCA provider (in-memory AES keys), installed once by the stand-in Application.
package device

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KeystoreApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Security.getProvider("AndroidKeyStore")?.javaClass != KeystoreProvider::class.java) {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(KeystoreProvider())
        }
    }
}

@Suppress("DEPRECATION")
class KeystoreProvider : Provider("AndroidKeyStore", 1.0, "in-memory keystore") {
    init {
        put("KeyStore.AndroidKeyStore", KeyVault::class.java.name)
        put("KeyGenerator.AES", VaultKeyGenerator::class.java.name)
    }
}

/**
 * Keys live only in this process-wide map and are lost when the process ends, unlike the Android
 * Keystore, which keeps them on the device.
 */
private val keys = Collections.synchronizedMap(HashMap<String?, SecretKey>())

private fun unsupported(): Nothing = throw UnsupportedOperationException()

class KeyVault : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    // The key returned here exposes its raw bytes, whereas Android Keystore keys return null from
    // getEncoded.
    override fun engineGetKey(alias: String?, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String?) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String?) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String?) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.filterNotNull())
    override fun engineSize() = keys.size
    override fun engineIsCertificateEntry(alias: String?) = false
    override fun engineGetCertificate(alias: String?): Certificate? = null
    override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
    override fun engineGetCreationDate(alias: String?): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
}

class VaultKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
    }

    override fun engineInit(random: SecureRandom?) = unsupported()
    override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

    /**
     * Only the spec's key size and alias are used, and its purposes, modes and authentication
     * settings are ignored, whereas Android Keystore enforces them.
     */
    override fun engineGenerateKey(): SecretKey {
        val s = spec!!
        val key = SecretKeySpec(ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
        keys[s.keystoreAlias] = key
        return key
    }
}
