/*
 * Sets up TCP port forwarding on the local router over UPnP. An SSDP multicast search finds the
 * gateway's description URL, and the downloaded description XML is scanned for a WAN IP or PPP
 * connection service. A SOAP AddPortMapping request then goes to that service's control URL. A
 * successful add stores the control URL, service type, port and local address in the object's
 * fields, and the stop routine reads them to send DeletePortMapping on a background thread. A
 * periodic daemon thread repeats the attempt until it is stopped.
 */
package com.dortalin.nasosanshare.upnp

import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/**
 * Mapping UPnP (Internet Gateway Device / WANIPConnection) semplice: senza dipendenze esterne,
 * scopre il router via SSDP M-SEARCH, recupera il controlURL dalla descrizione XML, e invia
 * chiamate SOAP AddPortMapping/DeletePortMapping.
 */
object Upnp {

    private const val indirizzoMulticastSsdp = "239.255.255.250"
    private const val portaSsdp = 1900
    private const val timeoutRicezioneSsdpMillis = 3000
    private const val timeoutHttpMillis = 5000
    private const val descrizioneMapping = "DortaLinShare"
    /**
     * With the default retry interval of 20 × 60 × 1000 = 1,200,000 ms, each one-hour lease is
     * renewed about three times before it would expire.
     */
    private const val durataLeaseSecondi = 3600

    /** Intervallo di ritentativo del mapping. */
    var intervalloMappingMillis: Long = 20 * 60 * 1_000L

    private var threadMapping: Thread? = null
    /**
     * True only when the most recent attempt got a 2xx answer to AddPortMapping. Any failed step,
     * a blank local address in the loop, or a stop sets it back to false.
     */
    private var ultimoMappingRiuscito: Boolean = false
    /**
     * These describe the last successful mapping. Later failed attempts leave them untouched, so a
     * stop can still delete that mapping.
     */
    private var ultimoControlUrl: String? = null
    private var ultimoServiceType: String? = null
    private var ultimaPortaMappata: Int? = null
    private var ultimoIndirizzoLocaleMappato: String? = null

    fun eMappingAttivo(): Boolean = ultimoMappingRiuscito

    // =============================
    // Funzioni pubbliche
    fun tentaMappingOra(porta: Int, indirizzoLocale: String): Boolean {
        // Each step that yields null leaves through fallisci. That clears the active flag but
        // keeps the stored details of any earlier successful mapping.
        return try {
            val posizioneGateway = scopriPosizioneGateway() ?: return fallisci()
            val descrizioneXml = scaricaTesto(posizioneGateway) ?: return fallisci()
            val (controlUrl, serviceType) = trovaServizioWan(descrizioneXml, posizioneGateway) ?: return fallisci()
            val ok = aggiungiMapping(controlUrl, serviceType, porta, indirizzoLocale)
            // Only a successful add overwrites the stored details, so the stop routine always
            // deletes a mapping the router accepted.
            if (ok) {
                ultimoControlUrl = controlUrl; ultimoServiceType = serviceType
                ultimaPortaMappata = porta; ultimoIndirizzoLocaleMappato = indirizzoLocale
            }
            ultimoMappingRiuscito = ok
            ok
        } catch (_: Exception) {
            fallisci()
        }
    }

    private fun fallisci(): Boolean { ultimoMappingRiuscito = false; return false }

    fun avviaMappingPeriodico(porta: Int, indirizzoLocale: () -> String?) {
        // A second call is ignored while a thread is recorded, even with a different port. A new
        // start needs fermaMappingPeriodico first.
        if (threadMapping != null) return
        val thread = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // The address supplier is evaluated on every cycle, so a changed local IP is
                    // picked up. A null or blank result marks the mapping inactive without
                    // contacting the router.
                    val locale = indirizzoLocale()
                    if (!locale.isNullOrBlank()) tentaMappingOra(porta, locale) else ultimoMappingRiuscito = false
                    // The sleep comes after the attempt, so the first mapping is tried as soon as
                    // the thread starts.
                    Thread.sleep(intervalloMappingMillis)
                }
            } catch (_: InterruptedException) {
                // Fine, mappatura interrotta dallo stop: un mapping concluso dopo lo stop
                // (richiesta HTTP non interrompibile) si rimuove come fa lo stop.
                if (threadMapping == null) fermaMappingPeriodico()
            }
        }.apply { isDaemon = true }
        // The field is set before start, so the thread's interrupt handler can tell whether a stop
        // has cleared it.
        threadMapping = thread
        thread.start()
    }

    fun fermaMappingPeriodico() {
        threadMapping?.interrupt()
        threadMapping = null
        // The values are copied into locals before the fields are cleared, so the deletion thread
        // uses the mapping as it was at stop time.
        val cu = ultimoControlUrl; val st = ultimoServiceType; val p = ultimaPortaMappata
        if (cu != null && st != null && p != null) {
            // Deletion runs on a separate daemon thread so the caller never waits on HTTP
            // timeouts. Its failures are swallowed.
            Thread {
                try { rimuoviMapping(cu, st, p) } catch (_: Exception) {}
            }.apply { isDaemon = true; start() }
        }
        ultimoMappingRiuscito = false
        ultimoControlUrl = null; ultimoServiceType = null; ultimaPortaMappata = null
        ultimoIndirizzoLocaleMappato = null
    }

    // =============================
    // Scoperta gateway
    private fun scopriPosizioneGateway(): String? {
        // The socket is bound to an ephemeral port, and gateways send their unicast replies back
        // to that port.
        val socket = DatagramSocket()
        return try {
            socket.soTimeout = timeoutRicezioneSsdpMillis
            val richiesta = ("M-SEARCH * HTTP/1.1\r\n" +
                "HOST: $indirizzoMulticastSsdp:$portaSsdp\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n" +
                "\r\n").toByteArray(Charsets.UTF_8)
            socket.send(DatagramPacket(richiesta, richiesta.size, InetAddress.getByName(indirizzoMulticastSsdp), portaSsdp))
            val buffer = ByteArray(4096)
            // There is an overall deadline of 3000 ms. Each receive can also block up to 3000 ms,
            // and a receive timeout ends the loop through the break.
            val fineAttesa = System.currentTimeMillis() + timeoutRicezioneSsdpMillis
            while (System.currentTimeMillis() < fineAttesa) {
                val pacchetto = DatagramPacket(buffer, buffer.size)
                try { socket.receive(pacchetto) } catch (_: Exception) { break }
                val risposta = String(pacchetto.data, 0, pacchetto.length, Charsets.UTF_8)
                val linea = risposta.lineSequence()
                    .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                if (linea != null) return linea.substringAfter(":", "").trim().trimEnd('\r')
            }
            null
        } finally { socket.close() }
    }

    private fun scaricaTesto(url: String): String? {
        // A malformed URL, or a connection that is not HTTP and so fails the cast, returns null.
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = timeoutHttpMillis; readTimeout = timeoutHttpMillis
            }
        } catch (_: Exception) { return null }
        return try {
            // HttpURLConnection throws on error status codes when the body is read, so those also
            // end up as null.
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) { null } finally { connection.disconnect() }
    }

    private fun trovaServizioWan(descrizioneXml: String, baseUrl: String): Pair<String, String>? {
        // The patterns are non-greedy, so each service block is matched on its own. The first
        // block whose type names WANIPConnection or WANPPPConnection and that has a controlURL is
        // chosen.
        val regexBloccoServizio = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL)
        val regexServiceType = Regex("<serviceType>(.*?)</serviceType>")
        val regexControlUrl = Regex("<controlURL>(.*?)</controlURL>")
        for (match in regexBloccoServizio.findAll(descrizioneXml)) {
            val blocco = match.groupValues[1]
            val serviceType = regexServiceType.find(blocco)?.groupValues?.get(1)?.trim() ?: continue
            if (!serviceType.contains("WANIPConnection") && !serviceType.contains("WANPPPConnection")) continue
            val controlUrlRelativo = regexControlUrl.find(blocco)?.groupValues?.get(1)?.trim() ?: continue
            val controlUrlAssoluto = try { URL(URL(baseUrl), controlUrlRelativo).toString() } catch (_: Exception) { continue }
            return controlUrlAssoluto to serviceType
        }
        return null
    }

    // =============================
    // Operazioni SOAP
    private fun eseguiSoap(controlUrl: String, serviceType: String, azione: String, corpoParametri: String): Boolean {
        // The action element is namespaced with the service type, and the SOAPAction header below
        // repeats it as "serviceType#action".
        val corpoSoap =
            "<?xml version=\"1.0\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$azione xmlns:u=\"$serviceType\">$corpoParametri</u:$azione></s:Body></s:Envelope>"
        val connection = try {
            (URL(controlUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = timeoutHttpMillis; readTimeout = timeoutHttpMillis
                doOutput = true
                setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
                setRequestProperty("SOAPAction", "\"$serviceType#$azione\"")
            }
        } catch (_: Exception) { return false }
        return try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(corpoSoap) }
            // Only a 2xx status counts as success. Error codes and any I/O exception give false.
            connection.responseCode in 200..299
        } catch (_: Exception) { false } finally { connection.disconnect() }
    }

    private fun aggiungiMapping(controlUrl: String, serviceType: String, porta: Int, indirizzoLocale: String): Boolean {
        // The external and internal port are the same. The empty remote host asks for the mapping
        // to apply to any remote sender.
        val parametri =
            "<NewRemoteHost></NewRemoteHost>" +
            "<NewExternalPort>$porta</NewExternalPort>" +
            "<NewProtocol>TCP</NewProtocol>" +
            "<NewInternalPort>$porta</NewInternalPort>" +
            "<NewInternalClient>$indirizzoLocale</NewInternalClient>" +
            "<NewEnabled>1</NewEnabled>" +
            "<NewPortMappingDescription>$descrizioneMapping</NewPortMappingDescription>" +
            "<NewLeaseDuration>$durataLeaseSecondi</NewLeaseDuration>"
        return eseguiSoap(controlUrl, serviceType, "AddPortMapping", parametri)
    }

    private fun rimuoviMapping(controlUrl: String, serviceType: String, porta: Int): Boolean {
        // The deletion names the mapping by the same remote host, external port and protocol that
        // the add used.
        val parametri =
            "<NewRemoteHost></NewRemoteHost>" +
            "<NewExternalPort>$porta</NewExternalPort>" +
            "<NewProtocol>TCP</NewProtocol>"
        return eseguiSoap(controlUrl, serviceType, "DeletePortMapping", parametri)
    }
}
