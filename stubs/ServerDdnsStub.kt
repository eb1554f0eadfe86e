package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the DDNS providers that ddns/Ddns.kt updates: a DynDNS2 update server
 * (`/nic/update?hostname=…[&myip=…]` with Basic auth; what a custom server or
 * dynupdate.no-ip.com answers) and DuckDNS's form (`/update?domains=…&token=…&ip=`).
 * HTTPS on loopback. It records the address of each host it accepts (the `myip` given, else the
 * caller's address) and answers "good <ip>", "nochg <ip>" when unchanged, "badauth" (401),
 * "notfqdn", "nohost"; DuckDNS answers "OK" or "KO".
 */
class ServerDdnsStub(porta: Int = 0) : AutoCloseable {
    private val utentiDyndns2 = ConcurrentHashMap<String, Pair<String, Set<String>>>()
    private val tokenDuckDns = ConcurrentHashMap<String, Set<String>>()

    /** Host -> address recorded by the last accepted update. */
    val indirizzi = ConcurrentHashMap<String, String>()

    private val server = CertificatoStub.creaServerHttps(porta).apply {
        createContext("/nic/update") { rispondi(it, aggiornaDyndns2(it)) }
        createContext("/update") { rispondi(it, 200 to aggiornaDuckDns(it)) }
        start()
    }

    val porta: Int get() = server.address.port

    fun aggiungiUtenteDyndns2(utente: String, password: String, vararg host: String) {
        utentiDyndns2[utente] = password to host.map { it.lowercase() }.toSet()
    }

    fun aggiungiTokenDuckDns(token: String, vararg sottodominio: String) {
        tokenDuckDns[token] = sottodominio.map { it.lowercase() }.toSet()
    }

    private fun parametri(scambio: HttpExchange): Map<String, String> =
        (scambio.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun registra(host: String, ip: String): String =
        if (indirizzi.put(host, ip) == ip) "nochg $ip" else "good $ip"

    private fun aggiornaDyndns2(scambio: HttpExchange): Pair<Int, String> {
        val credenziali = scambio.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Basic ") }
            ?.let { try { String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())) } catch (e: Exception) { null } }
            ?: return 401 to "badauth"
        val account = utentiDyndns2[credenziali.substringBefore(':')]
        if (account == null || account.first != credenziali.substringAfter(':', "")) return 401 to "badauth"
        val parametri = parametri(scambio)
        val host = parametri["hostname"]?.lowercase().orEmpty()
        if (!host.contains('.')) return 200 to "notfqdn"
        if (host !in account.second) return 200 to "nohost"
        val ip = parametri["myip"]?.takeIf { it.isNotBlank() } ?: scambio.remoteAddress.address.hostAddress
        return 200 to registra(host, ip)
    }

    private fun aggiornaDuckDns(scambio: HttpExchange): String {
        val parametri = parametri(scambio)
        val domini = tokenDuckDns[parametri["token"]] ?: return "KO"
        val richiesti = parametri["domains"].orEmpty().lowercase().split(',').filter { it.isNotBlank() }
        if (richiesti.isEmpty() || richiesti.any { it !in domini }) return "KO"
        val ip = parametri["ip"]?.takeIf { it.isNotBlank() } ?: scambio.remoteAddress.address.hostAddress
        richiesti.forEach { registra("$it.duckdns.org", ip) }
        return "OK"
    }

    override fun close() = server.stop(0)
}

/** Writes a plain-text answer and closes the exchange. */
internal fun rispondi(scambio: HttpExchange, risposta: Pair<Int, String>, tipo: String = "text/plain; charset=utf-8") {
    val corpo = risposta.second.toByteArray(Charsets.UTF_8)
    scambio.responseHeaders.set("Content-Type", tipo)
    scambio.sendResponseHeaders(risposta.first, if (corpo.isEmpty()) -1 else corpo.size.toLong())
    scambio.responseBody.use { it.write(corpo) }
}
