package com.dortalin.nasosanshare.ddns

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.net.HttpURLConnection
import java.net.URL

// Client DDNS integrato: aggiorna periodicamente l'indirizzo pubblico del
// dispositivo (IP dinamico) presso il provider configurato.
//
// Protocolli supportati:
// - DuckDNS: token + dominio (*.duckdns.org);
// - DynDNS2: No-IP e simili, oppure un server personalizzato; richiede
//   nome utente, password e hostname.
//
// Le credenziali sono salvate in EncryptedSharedPreferences, con una chiave
// master AES256_GCM.
//
// L'aggiornamento avviene a intervalli regolari da un thread daemon; un
// aggiornamento fallito non blocca i successivi.
object Ddns {

    // Protocollo dell'aggiornatore DNS dinamico del provider.
    enum class TipoProvider { DUCKDNS, DYNDNS2, SCONOSCIUTO }

    // Suffissi dei domini No-IP, aggiornati con il protocollo DynDNS2
    // tramite dynupdate.no-ip.com.
    private val suffissiDyndns2Noti = listOf(
        "no-ip.com",
        "no-ip.org",
        "no-ip.biz",
        "ddns.net",
        "hopto.org",
        "zapto.org",
        "myftp.org",
        "myftp.biz",
        "sytes.net",
        "servebeer.com",
        "servehttp.com",
    )

    private const val NOME_PREFERENZE = "ddnsprefs"
    private const val CHIAVE_ABILITATO = "abilitato"
    private const val CHIAVE_HOSTNAME = "hostname"
    private const val CHIAVE_NOMEUTENTE = "nomeutente"
    private const val CHIAVE_PASSWORD = "password"
    private const val CHIAVE_SERVER = "serverpersonalizzato"
    private const val CHIAVE_ULTIMO_ESITO = "ultimoaggiornamentoriuscito"

    /**
     * inizializza must run before any other method that uses the preferences.
     */
    private lateinit var preferenze: SharedPreferences

    @Volatile var abilitato = false
        private set
    @Volatile var hostname = ""
        private set
    @Volatile var nomeutente = ""
        private set
    @Volatile var password = ""
        private set
    @Volatile var serverPersonalizzato = ""
        private set
    @Volatile var ultimoAggiornamentoRiuscito = false
        private set

    // Intervallo tra due aggiornamenti consecutivi (millisecondi).
    var intervalloAggiornamentoMillis = 5 * 60 * 1000L

    fun inizializza(contesto: Context) {
        val chiaveMaster = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        preferenze = EncryptedSharedPreferences.create(
            NOME_PREFERENZE,
            chiaveMaster,
            contesto,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

        abilitato = preferenze.getBoolean(CHIAVE_ABILITATO, false)
        // The ?: "" keeps these fields non-null even if getString returns null.
        hostname = preferenze.getString(CHIAVE_HOSTNAME, "") ?: ""
        nomeutente = preferenze.getString(CHIAVE_NOMEUTENTE, "") ?: ""
        password = preferenze.getString(CHIAVE_PASSWORD, "") ?: ""
        serverPersonalizzato = preferenze.getString(CHIAVE_SERVER, "") ?: ""
        ultimoAggiornamentoRiuscito = preferenze.getBoolean(CHIAVE_ULTIMO_ESITO, false)
    }

    // Salva la configurazione: aggiorna il servizio in memoria e la
    // persistenza cifrata.
    fun impostaCredenziali(
        nuovoAbilitato: Boolean,
        nuovoHostname: String,
        nuovoNomeutente: String,
        nuovaPassword: String,
        nuovoServerPersonalizzato: String,
    ) {
        abilitato = nuovoAbilitato
        // Un hostname nuovo non e' ancora aggiornato: non si condivide fino a un esito riuscito.
        if (nuovoHostname.trim() != hostname) ultimoAggiornamentoRiuscito = false
        hostname = nuovoHostname.trim()
        nomeutente = nuovoNomeutente.trim()
        // The password is not trimmed, so leading and trailing spaces stay part of it.
        password = nuovaPassword
        serverPersonalizzato = nuovoServerPersonalizzato.trim()

        preferenze.edit()
            .putBoolean(CHIAVE_ABILITATO, abilitato)
            .putString(CHIAVE_HOSTNAME, hostname)
            .putString(CHIAVE_NOMEUTENTE, nomeutente)
            .putString(CHIAVE_PASSWORD, password)
            .putString(CHIAVE_SERVER, serverPersonalizzato)
            .putBoolean(CHIAVE_ULTIMO_ESITO, ultimoAggiornamentoRiuscito)
            .apply()
    }

    // Rileva il protocollo in base all'hostname come è stato digitato
    // dall'utente, senza accedere alla rete.
    fun rilevaProvider(hostnameDaEsaminare: String = hostname): TipoProvider {
        val minuscolo = hostnameDaEsaminare.lowercase()
        // Matching is case-insensitive, and the leading dot requires a subdomain:
        // "Casa.DuckDNS.org" matches, but "duckdns.org" alone does not.
        if (minuscolo.endsWith(".duckdns.org")) return TipoProvider.DUCKDNS
        for (suffisso in suffissiDyndns2Noti) {
            // "casa.ddns.net" matches "ddns.net", but "xddns.net" does not.
            if (minuscolo.endsWith(".$suffisso")) return TipoProvider.DYNDNS2
        }
        return TipoProvider.SCONOSCIUTO
    }

    // Nome da condividere: l'hostname se il DDNS è attivo e l'ultimo
    // aggiornamento è riuscito, null altrimenti.
    fun indirizzoDaCondividere(): String? {
        // A blank hostname returns null even if the last stored outcome is true.
        if (!abilitato || hostname.isBlank()) return null
        return if (ultimoAggiornamentoRiuscito) hostname else null
    }

    // Invia l'aggiornamento al provider; chiamato dal thread periodico.
    // Restituisce true se l'aggiornamento è andato a buon fine.
    fun aggiornaOra(): Boolean {
        // Returns false without changing the stored outcome, so a disabled service keeps its last
        // recorded result.
        if (!abilitato || hostname.isBlank()) return false
        val configurazione = listOf(hostname, nomeutente, password, serverPersonalizzato)
        val riuscito = try {
            when (rilevaProvider()) {
                TipoProvider.DUCKDNS -> aggiornaDuckDns()
                TipoProvider.DYNDNS2 -> aggiornaDyndns2("dynupdate.no-ip.com")
                TipoProvider.SCONOSCIUTO ->
                    if (serverPersonalizzato.isNotBlank()) aggiornaDyndns2(serverPersonalizzato) else false
            }
        } catch (_: Exception) {
            // Fallimento (connessione assente, provider irraggiungibile).
            // Si riproverà al prossimo ciclo.
            false
        }
        // Impostazioni salvate durante il tentativo: l'esito non vale per quelle nuove.
        if (configurazione != listOf(hostname, nomeutente, password, serverPersonalizzato)) return false

        // Persisting the outcome lets indirizzoDaCondividere give the same answer after a
        // restart, before the next attempt.
        ultimoAggiornamentoRiuscito = riuscito
        preferenze.edit().putBoolean(CHIAVE_ULTIMO_ESITO, riuscito).apply()
        return riuscito
    }

    private fun aggiornaDuckDns(): Boolean {
        // For example, "casa.duckdns.org" becomes "casa".
        val dominio = hostname.removeSuffix(".duckdns.org")
        // ip vuoto significa "usa l'IP di provenienza della richiesta".
        val url = URL("https://www.duckdns.org/update?domains=$dominio&token=$nomeutente&ip=")
        val connessione = url.openConnection() as HttpURLConnection
        return try {
            connessione.requestMethod = "GET"
            connessione.connectTimeout = 8000
            connessione.readTimeout = 8000
            val risposta = connessione.inputStream.bufferedReader().use { it.readText() }
            // Only "OK", after trimming and ignoring case, counts as success; any other body
            // returns false.
            risposta.trim().equals("OK", ignoreCase = true)
        } finally {
            connessione.disconnect()
        }
    }

    private fun aggiornaDyndns2(serverAggiornamento: String): Boolean {
        // L'hostname aggiornato è quello configurato; l'indirizzo IP
        // resta quello di provenienza della richiesta.
        val url = URL("https://$serverAggiornamento/nic/update?hostname=$hostname")
        val connessione = url.openConnection() as HttpURLConnection
        return try {
            // NO_WRAP keeps line breaks out of the header value.
            val credenziali = Base64.encodeToString(
                "$nomeutente:$password".toByteArray(), Base64.NO_WRAP
            )
            connessione.requestMethod = "GET"
            connessione.connectTimeout = 8000
            connessione.readTimeout = 8000
            connessione.setRequestProperty("Authorization", "Basic $credenziali")
            // User-Agent identificativo del client.
            connessione.setRequestProperty("User-Agent", "DortaLinShare-Android/1.0 ddns-client.example")

            val risposta = connessione.inputStream.bufferedReader().use { it.readText() }.trim()
            // good / nochg sono le risposte positive del protocollo.
            risposta.startsWith("good", ignoreCase = true) ||
                    risposta.startsWith("nochg", ignoreCase = true)
        } finally {
            connessione.disconnect()
        }
    }

    // Thread dell'aggiornamento periodico; null se non è in esecuzione.
    private var threadAggiornamento: Thread? = null

    fun avviaAggiornamentoPeriodico() {
        // Starts at most one loop: the non-null check blocks a second thread, and a disabled
        // service never starts one. Calling again after fermaAggiornamentoPeriodico works because
        // that resets the field to null.
        if (!abilitato || threadAggiornamento != null) return
        threadAggiornamento = Thread {
            // The first update runs immediately; the wait comes after each attempt.
            while (!Thread.currentThread().isInterrupted) {
                aggiornaOra()
                try {
                    Thread.sleep(intervalloAggiornamentoMillis)
                } catch (e: InterruptedException) {
                    // An interrupt during sleep clears the interrupted flag, so the while
                    // condition would not see it; this break is what ends the loop.
                    break
                }
            }
        }.apply {
            // A daemon thread does not keep the process alive on exit.
            isDaemon = true
            start()
        }
    }

    fun fermaAggiornamentoPeriodico() {
        threadAggiornamento?.interrupt()
        // The interrupted thread finishes its current attempt and then exits on its own.
        threadAggiornamento = null
    }
}
