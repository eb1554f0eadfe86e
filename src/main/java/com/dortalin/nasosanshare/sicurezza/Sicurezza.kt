package com.dortalin.nasosanshare.sicurezza

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/*
  Sicurezza.kt
  --------
  Modulo con la logica pura di crittografia: scambio di chiavi, conferme
  HMAC, cifratura dei blocchi, dispositivi fidati e limite dei tentativi
  di ingresso.
*/
object Sicurezza {

    private const val prefsnome = "sicurezzaprefs"
    private const val chiavefidati = "dispositivifidati"

    private var prefs: SharedPreferences? = null
    private val dispositiviFidati = mutableSetOf<String>()

    /*
      Carica da SharedPreferences l'elenco dei dispositivi considerati
      fidati, usando il contesto di applicazione. Le chiamate successive
      alla prima non hanno effetto.
    */
    fun inizializza(contesto: Context) {
        // Later calls keep the first context. Before the first call, prefs is null and trust
        // changes stay in memory only.
        if (prefs != null) return
        prefs = contesto.applicationContext.getSharedPreferences(prefsnome, Context.MODE_PRIVATE)
        // The stored set is copied into the local set, so the instance returned by getStringSet is
        // never modified.
        dispositiviFidati.addAll(prefs?.getStringSet(chiavefidati, emptySet()) ?: emptySet())
    }

    private fun persistiFidati() {
        // Passes a snapshot of the set. apply writes to disk asynchronously.
        prefs?.edit()?.putStringSet(chiavefidati, dispositiviFidati.toSet())?.apply()
    }

    fun eDispositivoFidato(idDispositivo: String): Boolean {
        return dispositiviFidati.contains(idDispositivo)
    }

    fun segnaDispositivoFidato(idDispositivo: String) {
        dispositiviFidati.add(idDispositivo)
        persistiFidati()
    }

    fun rimuoviFiducia(idDispositivo: String) {
        dispositiviFidati.remove(idDispositivo)
        persistiFidati()
    }

    /*
      Generazione di una coppia di chiavi X25519.
    */
    fun generaCoppiaChiavi(): KeyPair {
        val generatore = KeyPairGenerator.getInstance("X25519")
        return generatore.generateKeyPair()
    }

    /*
      Calcolo del segreto condiviso X25519 dalla propria chiave privata e
      dalla chiave pubblica dell'altro lato.
    */
    fun calcolaSegretoCondiviso(chiavePrivataLocale: PrivateKey, chiavePubblicaRemota: PublicKey): ByteArray {
        val kex = KeyAgreement.getInstance("X25519")
        kex.init(chiavePrivataLocale)
        // true marks this as the only and final phase, since there is a single remote key.
        kex.doPhase(chiavePubblicaRemota, true)
        return kex.generateSecret()
    }

    /*
      Chiave di conferma dell'handshake: HMAC-SHA256 del segretoCondiviso
      con la password come chiave (64 byte nulli se la password è vuota).
      Se la password dei due lati coincide, i due valori corrispondono.
    */
    fun calcolaConfermaChiave(segretoCondiviso: ByteArray, password: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // SecretKeySpec rejects an empty key array, so an empty password is replaced by 64 zero
        // bytes instead of failing.
        val chiaveMac = password.toByteArray(Charsets.UTF_8).let { if (it.isEmpty()) ByteArray(64) else it }
        mac.init(SecretKeySpec(chiaveMac, "HmacSHA256"))
        return mac.doFinal(segretoCondiviso)
    }

    fun verificaConfermaChiave(segretoCondiviso: ByteArray, password: String, confermaRicevuta: ByteArray): Boolean {
        val atteso = calcolaConfermaChiave(segretoCondiviso, password)
        return MessageDigest.isEqual(atteso, confermaRicevuta)
    }

    /*
      Prova che chi annuncia `idMittente` conosce la chiave di pairing,
      legata allo specifico `idDestinatario`.
    */
    fun provaAppartenenzaRelay(idMittente: String, idDestinatario: String, chiavePairing: String): String {
        val contenuto = "$idMittente|$idDestinatario".toByteArray(Charsets.UTF_8)
        val conferma = calcolaConfermaChiave(contenuto, chiavePairing)
        return Base64.encodeToString(conferma, Base64.NO_WRAP)
    }

    fun verificaProvaAppartenenzaRelay(
        idMittente: String,
        idDestinatario: String,
        chiavePairing: String,
        provaRicevuta: String
    ): Boolean {
        // An empty proof is rejected before any HMAC is computed.
        if (provaRicevuta.isEmpty()) return false
        val atteso = provaAppartenenzaRelay(idMittente, idDestinatario, chiavePairing)
        // The Base64 strings are compared as bytes in constant time, and a length difference
        // returns false.
        return MessageDigest.isEqual(atteso.toByteArray(Charsets.UTF_8), provaRicevuta.toByteArray(Charsets.UTF_8))
    }

    /*
      Prova che chi invia un testo conosce la chiave di pairing, senza
      legame con destinatari specifici.
    */
    fun provaAppartenenzaTesto(testo: String, chiavePairing: String): String {
        val conferma = calcolaConfermaChiave(testo.toByteArray(Charsets.UTF_8), chiavePairing)
        return Base64.encodeToString(conferma, Base64.NO_WRAP)
    }

    fun verificaProvaAppartenenzaTesto(testo: String, chiavePairing: String, provaRicevuta: String): Boolean {
        if (provaRicevuta.isEmpty()) return false
        val atteso = provaAppartenenzaTesto(testo, chiavePairing)
        return MessageDigest.isEqual(atteso.toByteArray(Charsets.UTF_8), provaRicevuta.toByteArray(Charsets.UTF_8))
    }

    private const val lunghezzaIvBytes = 12
    private const val lunghezzaTagBit = 128

    /*
      Derivazione della chiave di sessione dal segreto condiviso tramite
      HMAC-SHA256 con una stringa fissa di contesto (tecnica stile HKDF,
      semplificata a un solo blocco di 32 byte).
    */
    fun derivaChiaveSessione(segretoCondiviso: ByteArray): ByteArray {
        val stringaContesto = "DortaLinShare AES-256-GCM v2".toByteArray(Charsets.UTF_8)
        val prk = Mac.getInstance("HmacSHA256")
        // Extract step: the shared secret is condensed into a 32-byte pseudorandom key, and the
        // expand step below adds the context string and counter byte 1.
        prk.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val pseudoRandomKey = prk.doFinal(segretoCondiviso)

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))
        mac.update(stringaContesto)
        mac.update(byteArrayOf(1))
        // HMAC-SHA256 already yields 32 bytes, so this gives exactly one AES-256 key.
        return mac.doFinal().copyOf(32)
    }

    /*
      Cifra un blocco arbitrario di dati con AES-GCM. L'IV viene scelto a
      caso per ogni blocco e anteposto al testo cifrato; il tag GCM
      permette alla decifratura di scoprire modifiche ai dati.
    */
    fun cifraBlocco(datiInChiaro: ByteArray, chiaveSessione: ByteArray): ByteArray {
        val iv = ByteArray(lunghezzaIvBytes)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(chiaveSessione, "AES"), GCMParameterSpec(lunghezzaTagBit, iv))
        val datiCifrati = cipher.doFinal(datiInChiaro)
        // The output layout is a 12-byte IV, then the ciphertext, then the 16-byte GCM tag, so 100
        // plaintext bytes become 128 bytes.
        return iv + datiCifrati
    }

    fun decifraBlocco(datiCifrati: ByteArray, chiaveSessione: ByteArray): ByteArray {
        // Input shorter than 12 bytes throws here. Anything under 28 bytes cannot hold a tag, and
        // a tag mismatch makes doFinal throw rather than return data.
        val iv = datiCifrati.copyOfRange(0, lunghezzaIvBytes)
        val testoCifrato = datiCifrati.copyOfRange(lunghezzaIvBytes, datiCifrati.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(chiaveSessione, "AES"), GCMParameterSpec(lunghezzaTagBit, iv))
        return cipher.doFinal(testoCifrato)
    }

    /*
      Cancella dal disco i file indicati.
    */
    fun eliminaFileInAttesa(percorsiFile: List<String>) {
        for (percorso in percorsiFile) {
            try {
                // The Boolean result is ignored, so a file that is already missing is skipped
                // without notice.
                File(percorso).delete()
            } catch (e: Exception) {
                // l'errore viene ignorato e la pulizia prosegue con gli altri file
            }
        }
    }

    /*
      Contatore dei tentativi di ingresso falliti (password sbagliata) e
      scadenza del blocco, per ogni idRete.
    */
    private val tentativiFalliti = mutableMapOf<String, Int>()
    private val bloccoFinoA = mutableMapOf<String, Long>()

    /*
      Limite dei tentativi falliti: una volta raggiunta la soglia di
      tentativi sbagliati sullo stesso idRete, il nuovo ingresso viene
      rifiutato per una durata durataBloccoIngressoMillis.
    */
    var limiteTentativiIngressoAttivo: Boolean = false
    var sogliaTentativiIngresso: Int = 5
    var durataBloccoIngressoMillis: Long = 60_000L

    /**
     * No range check is made, so a threshold of 1 or less blocks on the first failure.
     */
    fun impostaLimiteTentativiIngresso(attivo: Boolean, soglia: Int, durataBloccoMillis: Long) {
        limiteTentativiIngressoAttivo = attivo
        sogliaTentativiIngresso = soglia
        durataBloccoIngressoMillis = durataBloccoMillis
    }

    fun registraTentativoIngressoFallito(idRete: String) {
        // When the limit is off, failures are not counted, but blocks already set are still
        // enforced by eBloccatoIngresso.
        if (!limiteTentativiIngressoAttivo) return
        val nuovoConteggio = (tentativiFalliti[idRete] ?: 0) + 1
        tentativiFalliti[idRete] = nuovoConteggio
        // Once the count reaches the threshold, every further failure pushes the expiry forward
        // from now. With threshold 5 and 60000 ms, a fifth failure at time t blocks until t +
        // 60000.
        if (nuovoConteggio >= sogliaTentativiIngresso) {
            bloccoFinoA[idRete] = System.currentTimeMillis() + durataBloccoIngressoMillis
        }
    }

    /**
     * Clears both maps whether or not the limit is active.
     */
    fun registraTentativoIngressoRiuscito(idRete: String) {
        tentativiFalliti.remove(idRete)
        bloccoFinoA.remove(idRete)
    }

    fun eBloccatoIngresso(idRete: String): Boolean {
        val scadenza = bloccoFinoA[idRete] ?: return false
        // Expiry also clears the counter, so the next failure starts again from 1.
        if (System.currentTimeMillis() >= scadenza) {
            bloccoFinoA.remove(idRete)
            tentativiFalliti.remove(idRete)
            return false
        }
        return true
    }

}
