/*
 * Publishes this device's server card to a remote bootstrap endpoint and fetches the cards of
 * other servers, refusing any endpoint that is not HTTPS. registraScheda sends the card as a JSON
 * POST, and elencoSchede sends a GET and keeps only entries younger than sogliaScadenzaMillis. A
 * daemon thread started by avviaRegistrazionePeriodica repeatedly asks fornisciSchedaPropria for
 * the current card and posts it, until fermaRegistrazionePeriodica interrupts it. Settings are
 * mutable fields on the shared singleton, and the thread reads them on every round.
 */
package com.dortalin.nasosanshare.bootstrap

import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object Bootstrap {

    var abilitato: Boolean = false
    var urlEndpoint: String = ""
    /**
     * elencoSchede drops entries older than this, 5 minutes by default, so a live server posting
     * every 2 minutes by default stays listed.
     */
    var sogliaScadenzaMillis: Long = 300_000
    var intervalloRegistrazioneMillis: Long = 120_000

    /**
     * Called on each round; if it is null or returns null, nothing is posted that round.
     */
    var fornisciSchedaPropria: (() -> SchedaServer?)? = null

    /**
     * Prevents a second loop from starting, and is cleared when the loop is stopped.
     */
    private var threadRegistrazione: Thread? = null

    data class SchedaServer(
        val idDispositivo: String,
        val nomeDispositivo: String,
        val indirizzoLocale: String,
        val indirizzoDdns: String?,
        val porta: Int,
        val timestampUltimoAggiornamento: Long
    )

    /** Vero se l'endpoint bootstrap è raggiunto via HTTPS: senza questo controllo
     *  la chiave d'accesso partirebbe in chiaro. */
    private fun eEndpointHttps(): Boolean =
        urlEndpoint.trim().startsWith("https://", ignoreCase = true)

    /**
     * Returns true only on HTTP 200; a disabled or non-HTTPS endpoint, a blank URL or any
     * Exception yields false instead of throwing.
     */
    fun registraScheda(scheda: SchedaServer): Boolean {
        if (!abilitato || urlEndpoint.isBlank()) return false
        if (!eEndpointHttps()) {
            LogDiagnostico.registraEvento(
                "Bootstrap", "registraScheda", LogDiagnostico.Esito.ERRORE,
                "endpoint bootstrap non HTTPS: registrazione annullata (la chiave non deve transitare in chiaro)"
            )
            return false
        }
        var connessione: HttpURLConnection? = null
        return try {
            // La chiave d'accesso viaggia nel campo JSON "chiave" del body POST.
            val payload = JSONObject()
                .put("chiave", "")
                .put("idDispositivo", scheda.idDispositivo)
                .put("nomeDispositivo", scheda.nomeDispositivo)
                .put("indirizzoLocale", scheda.indirizzoLocale)
                .put("indirizzoDdns", scheda.indirizzoDdns)
                .put("porta", scheda.porta)
                .put("timestamp", scheda.timestampUltimoAggiornamento)
                .toString()
                .toByteArray(Charsets.UTF_8)

            val url = URL(urlEndpoint)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connessione = conn

            // Writing the body and then reading responseCode sends the request and waits up to
            // readTimeout for the reply.
            conn.outputStream.use { it.write(payload) }
            val codice = conn.responseCode
            conn.disconnect()
            codice == 200
        } catch (e: Exception) {
            connessione?.disconnect()
            false
        } catch (t: Throwable) {
            connessione?.disconnect()
            throw t
        }
    }

    /**
     * Any network or parse failure outside a single entry discards the whole result and returns an
     * empty list.
     */
    fun elencoSchede(): List<SchedaServer> {
        if (!abilitato || urlEndpoint.isBlank()) return emptyList()
        if (!eEndpointHttps()) {
            LogDiagnostico.registraEvento(
                "Bootstrap", "elencoSchede", LogDiagnostico.Esito.ERRORE,
                "endpoint bootstrap non HTTPS: lookup annullato (la chiave non deve transitare in chiaro)"
            )
            return emptyList()
        }
        var connessione: HttpURLConnection? = null
        return try {
            val chiaveCodificata = URLEncoder.encode("", "UTF-8")
            val url = URL("$urlEndpoint?chiave=$chiaveCodificata")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            connessione = conn

            val testo = conn.inputStream.bufferedReader().use { it.readText() }
            // The body must be a top-level JSON array; anything else throws and ends in an empty
            // list.
            val json = JSONArray(testo)

            val adesso = System.currentTimeMillis()
            val lista = mutableListOf<SchedaServer>()

            for (i in 0 until json.length()) {
                try {
                    val obj = json.getJSONObject(i)
                    val timestamp = obj.optLong("timestamp", 0)
                    // A missing timestamp becomes 0 and is always stale; with now = 1,000,000 and
                    // timestamp = 600,000, the age is 400,000, which exceeds 300,000, so the entry
                    // is skipped.
                    if (adesso - timestamp > sogliaScadenzaMillis) continue

                    lista.add(
                        SchedaServer(
                            idDispositivo = obj.getString("idDispositivo"),
                            nomeDispositivo = obj.optString("nomeDispositivo", ""),
                            indirizzoLocale = obj.optString("indirizzoLocale", ""),
                            indirizzoDdns = if (obj.isNull("indirizzoDdns")) null else obj.getString("indirizzoDdns"),
                            porta = obj.optInt("porta", 0),
                            timestampUltimoAggiornamento = timestamp
                        )
                    )
                } catch (_: Exception) {
                    // Salta singola voce malformata, riprendi con la successiva
                }
            }

            connessione.disconnect()
            lista
        } catch (e: Exception) {
            connessione?.disconnect()
            emptyList()
        } catch (t: Throwable) {
            connessione?.disconnect()
            throw t
        }
    }

    /**
     * Does nothing when disabled or already running; the daemon flag keeps this thread from
     * holding the JVM open.
     */
    fun avviaRegistrazionePeriodica() {
        if (!abilitato) return
        if (threadRegistrazione != null) return

        threadRegistrazione = Thread {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    val scheda = fornisciSchedaPropria?.invoke()
                    if (scheda != null) {
                        // The result is ignored, so a failed post is simply retried on the next
                        // round.
                        registraScheda(scheda)
                    }
                    // An interrupt during sleep, or one already pending when sleep starts, throws
                    // and ends the loop.
                    Thread.sleep(intervalloRegistrazioneMillis)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }.also {
            it.isDaemon = true
            it.start()
        }
    }

    /**
     * Does not wait for the thread to finish, so a post already in progress can still complete;
     * clearing the field allows a later restart.
     */
    fun fermaRegistrazionePeriodica() {
        threadRegistrazione?.interrupt()
        threadRegistrazione = null
    }
}
