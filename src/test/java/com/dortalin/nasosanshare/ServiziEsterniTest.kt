/*
 * Exercises the app's outward network clients (dynamic DNS updates, UPnP port mapping, publishing
 * to and listing from the bootstrap directory, and Windows update offers), each against a local
 * server class from the stubs package that records what it receives. Each test opens its server
 * with use or try/finally, so the socket closes even when an assertion fails. The @Before step
 * runs ahead of every HTTPS call. The tests drive the app's shared singletons directly, and the
 * update test saves and restores the transfer port it overrides.
 */
package com.dortalin.nasosanshare

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dortalin.nasosanshare.aggiornamento.AggiornamentoWindows
import com.dortalin.nasosanshare.bootstrap.Bootstrap
import com.dortalin.nasosanshare.ddns.Ddns
import com.dortalin.nasosanshare.upnp.Upnp
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import stubs.CertificatoStub
import stubs.DirectoryBootstrapStub
import stubs.GatewayUpnpStub
import stubs.PeerWindowsObsoletoStub
import stubs.ServerAggiornamentiStub
import stubs.ServerDdnsStub

// Outside services against their stand-ins in stubs/ (loopback only; needs root for port 443 and
// the SSDP route, and -Djdk.net.hosts.file=stubs/hosts). Conscrypt off: its EC parameters break the
// JDK's TLS, which the stand-ins and the app's HttpsURLConnection use here.
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ServiziEsterniTest {
    /**
     * Runs before every test method, so each HTTPS request made in a test comes after
     * CertificatoStub.fidatiNelTest.
     */
    @Before
    fun fidati() = CertificatoStub.fidatiNelTest()

    /**
     * The server listens on 443 so that both cases reach it: the dyndns2 case names the port in
     * its server address, while the DuckDNS case passes an empty server address and relies on the
     * hosts file.
     */
    @Test
    fun ddnsAggiornamentoRegistratoDalServerPersonalizzatoEDaDuckDns() = ServerDdnsStub(443).use { server ->
        server.aggiungiUtenteDyndns2("utente", "segreta", "casa.esempio.test")
        Ddns.inizializza(ApplicationProvider.getApplicationContext<Context>())
        Ddns.impostaCredenziali(true, "casa.esempio.test", "utente", "segreta", "127.0.0.1:${server.porta}")
        // A successful first update leaves the address registered for the hostname in the server's
        // indirizzi map, which the next line checks.
        assertTrue(Ddns.aggiornaOra())
        assertEquals("127.0.0.1", server.indirizzi["casa.esempio.test"])
        // Repeating the same update makes the server answer nochg, and aggiornaOra must still
        // count that as success.
        assertTrue(Ddns.aggiornaOra()) // nochg
        // Only after a successful update does the hostname become the address offered for sharing.
        assertEquals("casa.esempio.test", Ddns.indirizzoDaCondividere())
        // Un hostname cambiato non si condivide prima del suo aggiornamento.
        Ddns.impostaCredenziali(true, "nuovo.esempio.test", "utente", "segreta", "127.0.0.1:${server.porta}")
        assertNull(Ddns.indirizzoDaCondividere())
        Ddns.impostaCredenziali(true, "casa.esempio.test", "utente", "errata", "127.0.0.1:${server.porta}")
        // A wrong password makes the server answer badauth, so aggiornaOra returns false and the
        // shareable address is withdrawn as well.
        assertFalse(Ddns.aggiornaOra()) // badauth
        assertNull(Ddns.indirizzoDaCondividere())
        // DuckDNS (www.duckdns.org in stubs/hosts): il token nel campo "Nome utente / token", password vuota.
        server.aggiungiTokenDuckDns("token-sara", "sara-casa")
        Ddns.impostaCredenziali(true, "sara-casa.duckdns.org", "token-sara", "", "")
        assertTrue(Ddns.aggiornaOra())
        // The server keys the record by the full duckdns.org hostname, while the token was
        // registered with the subdomain alone.
        assertEquals("127.0.0.1", server.indirizzi["sara-casa.duckdns.org"])
    }

    @Test
    fun upnpMappingAppareEPoiSparisce() {
        // Must run before the router is built and before the mapping attempt, so the SSDP search
        // for a gateway reaches the router on loopback.
        GatewayUpnpStub.instradaSsdpSuLoopback()
        GatewayUpnpStub().use { router ->
            assertTrue(Upnp.tentaMappingOra(47900, "127.0.0.1"))
            assertEquals("127.0.0.1", router.mappature["47900/TCP"]?.clienteInterno)
            // Stopping the periodic mapping should remove the mapping. The loop polls every 50 ms
            // for up to 5 s rather than asserting at once, because the removal may land after this
            // call returns.
            Upnp.fermaMappingPeriodico()
            val fine = System.currentTimeMillis() + 5_000
            while (router.mappature.isNotEmpty() && System.currentTimeMillis() < fine) Thread.sleep(50)
            assertTrue(router.mappature.isEmpty())
        }
    }

    /**
     * Enables the global Bootstrap object and points it at the directory's HTTPS endpoint; the
     * published card must come back equal and alone from the listing.
     */
    @Test
    fun bootstrapSchedaPubblicataEPoiElencata() = DirectoryBootstrapStub().use { directory ->
        Bootstrap.abilitato = true
        Bootstrap.urlEndpoint = directory.urlEndpoint
        val scheda = Bootstrap.SchedaServer("id-1", "Telefono", "127.0.0.1:47900", null, 47900, System.currentTimeMillis())
        assertTrue(Bootstrap.registraScheda(scheda))
        assertEquals(listOf(scheda), Bootstrap.elencoSchede())
    }

    @Test
    fun bootstrapNonHttpsRifiutatoSenzaConnettersi() = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { ascolto ->
        Bootstrap.abilitato = true
        Bootstrap.urlEndpoint = "http://127.0.0.1:${ascolto.localPort}/schede"
        val scheda = Bootstrap.SchedaServer("id-1", "Telefono", "127.0.0.1:47900", null, 47900, System.currentTimeMillis())
        assertFalse(Bootstrap.registraScheda(scheda))
        assertTrue(Bootstrap.elencoSchede().isEmpty())
        // With a 300 ms timeout, accept throws SocketTimeoutException only if no connection is
        // waiting, which shows the client never opened a socket to the non-HTTPS URL.
        ascolto.soTimeout = 300
        assertTrue(runCatching { ascolto.accept() }.exceptionOrNull() is SocketTimeoutException)
    }

    @Test
    fun offertaAggiornamentoRaggiungeIlPeerSoloConInstallerUfficiale() {
        // Without the hosts file the update server's name would go to the outside DNS.
        assertNotNull("-Djdk.net.hosts.file=stubs/hosts", System.getProperty("jdk.net.hosts.file"))
        // Saves the app's transfer port, then sets it to a free ephemeral port, opened and closed
        // at once to learn its number, on which the peer listens for the offer.
        val portaApp = GestoreApp.portaTrasferimento
        GestoreApp.portaTrasferimento = ServerSocket(0).use { it.localPort }
        val peer = PeerWindowsObsoletoStub(GestoreApp.portaTrasferimento)
        val server = ServerAggiornamentiStub("2.0.0", "installer".toByteArray())
        try {
            AggiornamentoWindows.offriAggiornamento("127.0.0.1")
            // attendiOfferta waits up to 10 s and yields null if nothing arrives; the !! turns a
            // missing offer into a test failure.
            val offerta = peer.attendiOfferta(10_000)!!
            assertEquals("offertaAggiornamento", offerta.getString("tipo"))
            assertEquals("2.0.0", offerta.getString("versione"))
            assertEquals(server.urlInstaller, offerta.getString("url"))
            // Moving the installer URL to a different host must stop the offer: the second call,
            // sent to "localhost", must deliver nothing within 3 s.
            server.urlInstaller = "https://www.aggiornamenti.example.altro.test/setup.exe"
            AggiornamentoWindows.offriAggiornamento("localhost")
            assertNull(peer.attendiOfferta(3_000))
        } finally {
            // The finally block restores the original transfer port even after a failed assertion,
            // so later tests do not inherit the peer's port.
            server.close(); peer.close(); GestoreApp.portaTrasferimento = portaApp
        }
    }
}
