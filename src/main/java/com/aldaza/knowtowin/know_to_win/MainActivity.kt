/*
 * Sets up the Flutter engine for this activity and keeps an uncaught-exception guard in place
 * while the activity is alive. configureFlutterEngine registers the generated plugins unless the
 * engine came from the host fragment, then opens two named method channels. onCreate installs
 * CrashGuardHandler as the default handler, and onDestroy removes it and closes the face-detector
 * dispatcher; both fields are cleared there. The companion object holds AES-GCM helpers backed by
 * the Android keystore: getOrCreateSecretKey supplies the key for an alias, and encrypt and
 * decrypt return null on any failure.
 */
package com.aldaza.knowtowin.know_to_win

import embedding.HostFragment
import embedding.HostFragmentActivity

import engine.AppEngine

import plugin.CallChannel

import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister

import app.transport.CctTransportHandler
import app.support.CrashGuardHandler
import app.support.ResultDispatcher

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class MainActivity : HostFragmentActivity() {

    var faceDetector: ResultDispatcher? = null
    private var crashGuard: CrashGuardHandler? = null

    override fun configureFlutterEngine(engine: AppEngine) {
        // Uses the flutterFragment property first and falls back to looking the fragment up by its
        // tag.
        val fragment = flutterFragment ?: supportFragmentManager.findFragmentByTag("flutter_fragment") as HostFragment?
        if (fragment == null || !fragment.delegate.engineFromHost) {
            // Plugins are registered here when no fragment is found or when its delegate did not
            // take the engine from the host.
            GeneratedPluginRegister.registerGeneratedPlugins(engine)
        }

        // Marksheet face detector channel
        val dispatcher = ResultDispatcher()
        check(dispatcher.channel == null) { "Marksheet face detector channel already registered" }
        val channel = CallChannel(engine.dartExecutor.messenger, "know_to_win/marksheet_face_detector")
        // The channel gets its handler before it is stored on the dispatcher, and the dispatcher
        // is kept in faceDetector so onDestroy can close it.
        channel.setHandler(CctTransportHandler(dispatcher, 12))
        dispatcher.channel = channel
        faceDetector = dispatcher

        // Device storage channel
        CallChannel(engine.dartExecutor.messenger, "know_to_win/device_storage")
            .setHandler(CctTransportHandler(this, 11))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Route uncaught exceptions through CrashGuardHandler, which is given the previous handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The guard is given the activity and the handler that was in place before, which
        // onDestroy reads back through previousHandler.
        crashGuard = CrashGuardHandler(this, defaultHandler)
        Thread.setDefaultUncaughtExceptionHandler(crashGuard)
    }

    override fun onDestroy() {
        // The previous handler is put back while the guard is still the default, so a recreated
        // activity installs one guard instead of chaining onto this one.
        if (Thread.getDefaultUncaughtExceptionHandler() === crashGuard) {
            Thread.setDefaultUncaughtExceptionHandler(crashGuard?.previousHandler)
        }
        crashGuard = null
        // Closing the dispatcher happens before super.onDestroy, while the activity is still fully
        // available.
        faceDetector?.close()
        faceDetector = null
        super.onDestroy()
    }

    companion object {
        const val DEFAULT_ID: Int = 0

        @JvmStatic
        fun getOrCreateSecretKey(alias: String?): SecretKey {
            // The AndroidKeyStore instance must be loaded (with a null parameter) before getKey
            // can be called on it.
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (ks.getKey(alias, null) as? SecretKey)?.let { return it }

            val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // alias!! throws when a null alias reaches key generation. The spec allows only GCM
            // with no padding at 256 bits, which matches the AES/GCM/NoPadding transformation used
            // by encrypt and decrypt.
            val spec = KeyGenParameterSpec.Builder(
                alias!!,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            kg.init(spec)
            // The generated key is kept in the keystore under the alias, so later calls return it
            // from getKey instead of creating a new one.
            return kg.generateKey()
        }

        // Result is the Base64 IV and Base64 ciphertext joined by '.'
        @JvmStatic
        fun encrypt(plainText: String?, alias: String?): String? {
            if (plainText == null) return null
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // No IV is supplied, so the cipher generates one at init, and it is read back on
                // the next line.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(alias))
                val iv = cipher.iv
                val ct = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
                // NO_WRAP keeps the output on one line, and '.' is not a Base64 character, so
                // decrypt can split on the first dot. The ciphertext part also carries the GCM
                // tag.
                return Base64.encodeToString(iv, Base64.NO_WRAP) + "." + Base64.encodeToString(ct, Base64.NO_WRAP)
            } catch (t: Throwable) {
                // Any failure, including keystore errors, gives null, the same result as a null
                // input.
                return null
            }
        }

        @JvmStatic
        fun decrypt(cipherText: String?, alias: String?): String? {
            if (cipherText == null) return null
            try {
                // With limit 2 the result has at most two parts. A string with no dot yields one
                // part and returns null below.
                val parts = cipherText.split('.', limit = 2)
                if (parts.size != 2) return null
                val iv = Base64.decode(parts.get(0), Base64.NO_WRAP)
                val ct = Base64.decode(parts.get(1), Base64.NO_WRAP)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // doFinal checks the 128-bit tag and throws on altered data or the wrong key,
                // which the catch turns into null. If the alias has no key yet, one is generated
                // here, so decryption then fails and returns null.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(alias), GCMParameterSpec(128, iv))
                return String(cipher.doFinal(ct), Charsets.UTF_8)
            } catch (t: Throwable) {
                return null
            }
        }
    }
}
