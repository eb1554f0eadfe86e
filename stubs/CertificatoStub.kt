package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Stand-in for the public certificate authorities behind the HTTPS services (DDNS providers,
 * bootstrap directory, update server): a self-signed certificate made at run time by the JDK's
 * `keytool`, valid for 127.0.0.1, localhost and the fixed hosts the app names (mapped to
 * 127.0.0.1 by stubs/hosts through -Djdk.net.hosts.file). The stand-in servers present it;
 * only the test's trust store ([fidatiNelTest]) accepts it, the app's checks are untouched.
 */
object CertificatoStub {
    private val password = "stubstub".toCharArray()

    val archivioChiavi: KeyStore by lazy {
        val file = File.createTempFile("certificato-stub", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val processo = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
            "-ext", "san=ip:127.0.0.1,dns:localhost,dns:www.aggiornamenti.example,dns:www.duckdns.org,dns:dynupdate.no-ip.com",
            "-keystore", file.path, "-storepass", String(password), "-keypass", String(password)
        ).redirectErrorStream(true).start()
        val uscita = processo.inputStream.bufferedReader().readText()
        check(processo.waitFor() == 0) { "keytool: $uscita" }
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }

    // SunJSSE by name: Robolectric puts Conscrypt first among the providers.
    private fun contestoServer(): SSLContext {
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(archivioChiavi, password) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
    }

    /** HTTPS server on 127.0.0.1:[porta] (0 = any free port) presenting the certificate. */
    fun creaServerHttps(porta: Int = 0): HttpsServer =
        HttpsServer.create(InetSocketAddress("127.0.0.1", porta), 0).apply {
            httpsConfigurator = HttpsConfigurator(contestoServer())
        }

    /** The test's trust store: HTTPS connections opened from now on trust only this certificate. */
    fun fidatiNelTest() {
        val tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(archivioChiavi) }
        val contesto = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, tmf.trustManagers, null) }
        SSLContext.setDefault(contesto)
        HttpsURLConnection.setDefaultSSLSocketFactory(contesto.socketFactory)
    }
}
