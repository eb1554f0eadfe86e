package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the bootstrap directory that bootstrap/Bootstrap.kt talks to: HTTPS on loopback
 * at `https://127.0.0.1:<porta>/schede`. A POST of a JSON card (with "chiave" and
 * "idDispositivo") stores it, the newest card of a device replacing the older; a GET with
 * `?chiave=` lists every stored card as a JSON array (age is the app's own filter, so none is
 * dropped here). A wrong access key gets 403, a card without a device id 400.
 */
class DirectoryBootstrapStub(private val chiave: String = "", porta: Int = 0) : AutoCloseable {
    private val schede = ConcurrentHashMap<String, JSONObject>()

    private val server = CertificatoStub.creaServerHttps(porta).apply {
        createContext("/schede") { scambio ->
            val risposta = when (scambio.requestMethod) {
                "POST" -> registra(scambio.requestBody.use { String(it.readBytes(), Charsets.UTF_8) })
                "GET" -> elenca(scambio.requestURI.rawQuery.orEmpty())
                else -> 405 to ""
            }
            rispondi(scambio, risposta, "application/json; charset=utf-8")
        }
        start()
    }

    val urlEndpoint: String get() = "https://127.0.0.1:${server.address.port}/schede"

    private fun registra(corpo: String): Pair<Int, String> {
        val scheda = try { JSONObject(corpo) } catch (e: Exception) { return 400 to "" }
        if (scheda.optString("chiave") != chiave) return 403 to ""
        val id = scheda.optString("idDispositivo")
        if (id.isBlank()) return 400 to ""
        scheda.remove("chiave")
        schede.merge(id, scheda) { vecchia, nuova ->
            if (nuova.optLong("timestamp") >= vecchia.optLong("timestamp")) nuova else vecchia
        }
        return 200 to ""
    }

    private fun elenca(query: String): Pair<Int, String> {
        val chiaveRichiesta = query.split('&').firstOrNull { it.startsWith("chiave=") }
            ?.let { java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") } ?: ""
        if (chiaveRichiesta != chiave) return 403 to ""
        return 200 to JSONArray(schede.values.toList()).toString()
    }

    override fun close() = server.stop(0)
}
