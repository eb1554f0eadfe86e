/*
 * Registers an AndroidKeyStore provider whose KeyStore and AES KeyGenerator services share the one
 * chiavi map, so a key generated under an alias is the one the store returns.
 */
package stubs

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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for Android's "AndroidKeyStore" provider, which Robolectric lacks and which
 * EncryptedSharedPreferences (MasterKeys and Tink, used by ddns/Ddns.kt) needs: an in-memory key
 * store of the AES keys that KeyGenerator("AES", "AndroidKeyStore") makes from a
 * KeyGenParameterSpec (alias and size). The keys are plain JCE keys, so AES-GCM runs in software
 * and they last as long as the process. [installa] registers it.
 */
object AndroidKeyStoreStub {
    private val chiavi = ConcurrentHashMap<String, SecretKey>()

    class Fornitore : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in (stubs)") {
        init {
            put("KeyStore.AndroidKeyStore", ArchivioSpi::class.java.name)
            put("KeyGenerator.AES", GeneratoreAesSpi::class.java.name)
        }
    }

    class GeneratoreAesSpi : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bit = 256
        private var casuale = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { casuale = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bit = keysize; engineInit(random) }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias and key size are read from the spec; Android's generator also records
            // purposes, block modes and padding and refuses uses outside them.
            val spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bit = spec.keySize
            engineInit(random)
        }

        override fun engineGenerateKey(): SecretKey {
            val chiave = SecretKeySpec(ByteArray(bit / 8).also { casuale.nextBytes(it) }, "AES")
            alias?.let { chiavi[it] = chiave }
            return chiave
        }
    }

    class ArchivioSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chiavi[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * This gives the time of the call, whereas Android's store returns the date the entry was
         * created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (chiavi.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            chiavi[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("only secret keys")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw java.security.KeyStoreException("not supported")
        override fun engineDeleteEntry(alias: String) { chiavi.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chiavi.keys.toList())
        override fun engineContainsAlias(alias: String) = chiavi.containsKey(alias)
        override fun engineSize() = chiavi.size
        override fun engineIsKeyEntry(alias: String) = chiavi.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Registers the provider (again if an earlier sandbox registered its own copy). */
    fun installa() {
        val attuale = Security.getProvider("AndroidKeyStore")
        if (attuale is Fornitore) return
        if (attuale != null) Security.removeProvider("AndroidKeyStore")
        Security.addProvider(Fornitore())
    }
}
