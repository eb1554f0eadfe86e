package stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Stand-in for the official update server that aggiornamento/AggiornamentoWindows.kt reads:
 * HTTPS on 127.0.0.1:443 (www.aggiornamenti.example resolves here through stubs/hosts), serving
 * `manifest_windows.json` built from the installer it holds (version, its SHA-256,
 * [urlInstaller]) and the installer itself at the official address.
 */
class ServerAggiornamentiStub(private val versione: String, private val installer: ByteArray, porta: Int = 443) : AutoCloseable {
    private val percorsoBase = "/script/AppWindows/aggiornamenti/"

    /** Installer address written in the manifest; the official one unless a test changes it. */
    var urlInstaller = "https://www.aggiornamenti.example${percorsoBase}DortaLinShareSetup.exe"

    private val server = CertificatoStub.creaServerHttps(porta).apply {
        createContext(percorsoBase) { scambio ->
            when (scambio.requestURI.path.removePrefix(percorsoBase)) {
                "manifest_windows.json" -> rispondi(scambio, 200 to JSONObject()
                    .put("versione", versione)
                    .put("sha256installer", MessageDigest.getInstance("SHA-256").digest(installer).joinToString("") { "%02x".format(it) })
                    .put("urlinstaller", urlInstaller).toString(), "application/json")
                "DortaLinShareSetup.exe" -> {
                    scambio.sendResponseHeaders(200, installer.size.toLong())
                    scambio.responseBody.use { it.write(installer) }
                }
                else -> rispondi(scambio, 404 to "")
            }
        }
        start()
    }

    override fun close() = server.stop(0)
}

/**
 * Stand-in for an outdated Windows peer: listens on 127.0.0.1:[porta] (the app dials
 * GestoreApp.portaTrasferimento) and reads the one JSON line an offer is, keeping each in [offerte].
 */
class PeerWindowsObsoletoStub(porta: Int) : AutoCloseable {
    val offerte = LinkedBlockingQueue<JSONObject>()
    private val ascolto = ServerSocket(porta, 5, InetAddress.getByName("127.0.0.1"))

    private val thread = Thread {
        while (!ascolto.isClosed) {
            try {
                ascolto.accept().use { socket ->
                    socket.soTimeout = 5_000
                    val riga = socket.getInputStream().bufferedReader(Charsets.UTF_8).readLine()
                    if (riga != null) offerte.add(JSONObject(riga))
                }
            } catch (e: Exception) {
                if (ascolto.isClosed) break
            }
        }
    }.apply { isDaemon = true; start() }

    fun attendiOfferta(millis: Long): JSONObject? = offerte.poll(millis, TimeUnit.MILLISECONDS)

    override fun close() = ascolto.close()
}
