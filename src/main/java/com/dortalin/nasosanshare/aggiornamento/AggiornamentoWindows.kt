package com.dortalin.nasosanshare.aggiornamento

import com.dortalin.nasosanshare.GestoreApp
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket

// Link di aggiornamento Windows sul canale P2P.
// L'APK scarica il manifest_windows.json dal sito ufficiale e invia al PC un messaggio
// "offertaAggiornamento" che contiene nome versione, SHA-256 dell'installer e URL del sito.
//
// Regole rigide:
//  - quello che il PC riceve è SEMPRE la versione dichiarata nel manifest ufficiale,
//    mai scelta dal PC;
//  - l'URL dell'installer deve passare la whitelist del dominio ufficiale;
//  - anti-spam: massimo un'offerta per PC ogni ora.
object AggiornamentoWindows {

    private const val urlManifest = "https://www.aggiornamenti.example/script/AppWindows/aggiornamenti/manifest_windows.json"

    private const val dominioUfficialeInstaller = "www.aggiornamenti.example"
    private const val schemaUfficialeInstaller = "https"
    private const val timeoutReteMillis = 15000
    /**
     * One hour is 60 × 60 × 1000 = 3,600,000 ms.
     */
    private const val intervalloRioffertaMillis = 60L * 60 * 1000

    private val ultimaOffertaPerHost = HashMap<String, Long>()
    private val lucchetto = Any()

    // Punto di ingresso. Tutto il lavoro di rete gira in un thread daemon:
    // il chiamante non deve mai aspettare.
    fun offriAggiornamento(hostWindows: String) {
        if (hostWindows.isBlank()) return

        val ora = System.currentTimeMillis()
        // Check and reservation happen under one lock, so of two simultaneous calls for the same
        // host only one gets through. The slot is taken before any network work, so a failed
        // attempt still uses up that hour.
        synchronized(lucchetto) {
            // Pulizia opportunistica: niente cache che cresce per sempre.
            ultimaOffertaPerHost.entries.removeAll { (ora - it.value) >= intervalloRioffertaMillis }
            // An unknown host reads as 0, so the difference exceeds the interval and the offer
            // proceeds.
            val ultimaOfferta = ultimaOffertaPerHost[hostWindows] ?: 0L
            if (ora - ultimaOfferta < intervalloRioffertaMillis) return
            ultimaOffertaPerHost[hostWindows] = ora
        }

        val thread = Thread {
            try {
                val manifest = scaricaManifest() ?: return@Thread
                val versione = manifest.optString("versione")
                val sha256 = manifest.optString("sha256installer")
                val urlInstaller = manifest.optString("urlinstaller")
                // optString returns an empty string for missing keys, so any absent field cancels
                // the offer.
                if (versione.isBlank() || sha256.isBlank() || urlInstaller.isBlank()) return@Thread
                // Anche se il manifest dicesse altro, installer fuori dominio = niente invio.
                if (!eUrlUfficiale(urlInstaller)) {
                    LogDiagnostico.registraEvento(
                        "AggiornamentoWindows",
                        "offriAggiornamento",
                        LogDiagnostico.Esito.ERRORE,
                        "url installer non ufficiale, offerta annullata"
                    )
                    return@Thread
                }
                inviaOfferta(hostWindows, versione, sha256, urlInstaller)
            } catch (e: Exception) {
                LogDiagnostico.registraEvento(
                    "AggiornamentoWindows",
                    "offriAggiornamento",
                    LogDiagnostico.Esito.ERRORE,
                    e.message ?: "errore"
                )
            }
        }
        // Daemon, so a pending download or connection never keeps the process alive.
        thread.isDaemon = true
        thread.start()
    }

    // Whitelist stretta: solo https e solo host del dominio ufficiale.
    private fun eUrlUfficiale(url: String): Boolean {
        return try {
            val uri = java.net.URL(url)
            val host = uri.host?.lowercase() ?: return false
            // The scheme is compared ignoring case and the host is lowercased first. Suffixes
            // start with a dot, so "xaggiornamenti.example" does not match while
            // "a.aggiornamenti.example" does.
            uri.protocol.equals(schemaUfficialeInstaller, ignoreCase = true) &&
                (host == dominioUfficialeInstaller ||
                    host.endsWith(".$dominioUfficialeInstaller") ||
                    host == "aggiornamenti.example" ||
                    host.endsWith(".aggiornamenti.example"))
        } catch (e: Exception) {
            false
        }
    }

    private fun scaricaManifest(): JSONObject? {
        var connessione: HttpURLConnection? = null
        return try {
            connessione = (java.net.URL(urlManifest).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutReteMillis
                readTimeout = timeoutReteMillis
            }
            // An HTTP error status makes inputStream throw, so the manifest comes back as null.
            val testo = connessione.inputStream.bufferedReader().use { it.readText() }
            JSONObject(testo)
        } catch (e: Exception) {
            null
        } finally {
            connessione?.disconnect()
        }
    }

    private fun inviaOfferta(
        hostWindows: String,
        versione: String,
        sha256: String,
        urlInstaller: String
    ) {
        Socket().use { socket ->
            socket.connect(
                InetSocketAddress(hostWindows, GestoreApp.portaTrasferimento),
                timeoutReteMillis
            )
            val messaggio = JSONObject()
                .put("tipo", "offertaAggiornamento")
                .put("versione", versione)
                .put("sha256", sha256)
                .put("url", urlInstaller)
                .put("haibyte", false)
            // The trailing newline ends the message: one JSON object per line.
            socket.getOutputStream().write((messaggio.toString() + "\n").toByteArray(Charsets.UTF_8))
            socket.getOutputStream().flush()
            LogDiagnostico.registraEvento(
                "AggiornamentoWindows",
                "offriAggiornamento",
                LogDiagnostico.Esito.OK,
                "offerto link $versione a $hostWindows"
            )
        }
    }
}
