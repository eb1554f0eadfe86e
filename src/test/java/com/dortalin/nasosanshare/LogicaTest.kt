/*
 * Runs sender and receiver in the same Robolectric process over loopback, covering queued retries,
 * origin deletion in move mode, switching to a better route, relaying through a server, merging
 * server catalogues, server promotion and NAT hole punching. Before each test, prepara picks fresh
 * discovery and transfer ports and initialises the singleton modules. It then creates a network
 * with a password, starts ServizioRicezione and waits until the transfer port accepts connections.
 * Tests steer delivery through Instradamento routes. Often they first point a peer at a port with
 * no listener so the attempt fails, then at the live receiver port. invia drives a send and
 * attendi polls for up to 20 seconds, and chiudi tears down the service and discovery.
 */
package com.dortalin.nasosanshare

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.dortalin.nasosanshare.attraversamentonat.AttraversamentoNat
import com.dortalin.nasosanshare.bootstrap.Bootstrap
import com.dortalin.nasosanshare.codainviisospesi.CodaInviiSospesi
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.instradamento.ViaMigliore
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import com.dortalin.nasosanshare.trasferimento.StatoInvio
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode
import stubs.CertificatoStub
import stubs.DirectoryBootstrapStub

/** Invio, coda, relay, ruolo server, via migliore e NAT: mittente e ricevente nello stesso processo su loopback. */
// Conscrypt spento come in ServiziEsterniTest: rompe il TLS del JDK usato dal bootstrap.
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LogicaTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Assigned in prepara, so every test can use it, but reading it outside a test run throws.
     */
    private lateinit var rete: Reti.Rete
    /**
     * Nullable so that chiudi can skip destroy when prepara stopped before the service was built.
     */
    private var servizio: ServiceController<ServizioRicezione>? = null
    /**
     * A getter rather than a stored value, so it always returns the port prepara gave GestoreApp
     * for the current test.
     */
    private val porta get() = GestoreApp.portaTrasferimento

    /** Origine SAF di prova: annota le eliminazioni chieste da DocumentsContract.deleteDocument. */
    class ProviderOriginiProva : ContentProvider() {
        /**
         * Kept in the companion because the tests never hold the provider instance. call may run
         * on a thread other than the test's while attendi polls the list, so the list is
         * synchronized.
         */
        companion object { val eliminati: MutableList<String> = Collections.synchronizedList(mutableListOf()) }
        /**
         * Records only the method name and returns no bundle. The tests check just whether the
         * list is empty, so the exact name does not matter.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? { eliminati += method; return null }
        override fun onCreate() = true
        /**
         * The other operations are inert, so only call leaves a trace.
         */
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Binds an ephemeral loopback port and closes it straight away, giving a port with no
     * listener. Tests use it as the transfer port or as a route that refuses connections.
     */
    private fun portaLibera() = ServerSocket(0, 1, loopback).use { it.localPort }

    /**
     * Polls every 50 ms until the condition holds or 20 s pass, then asserts it once more, so a
     * timeout fails the test instead of returning silently. The condition is evaluated one extra
     * time, so it must not change state.
     */
    private fun attendi(condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + 20_000
        while (!condizione() && System.currentTimeMillis() < fine) Thread.sleep(50)
        assertTrue(condizione())
    }

    /**
     * Writes each named file into the cache directory with n bytes counting up from 0, wrapping
     * past 127 as toByte overflows. For example, "a" to 3 holds bytes 0, 1, 2. The paths are then
     * expanded into transfer entries.
     */
    private fun fileDiProva(vararg file: Pair<String, Int>) = Trasferimento.espandiSelezione(
        file.map { (nome, n) -> File(ctx.cacheDir, nome).apply { writeBytes(ByteArray(n) { it.toByte() }) }.path })

    /**
     * Builds a session from this device to destinatario with automatic confirmation, hands it to
     * GestoreInvio for the test network and waits until StatoInvio shows nothing in progress. The
     * returned object is the one tests later inspect for per-file results.
     */
    private fun invia(destinatario: String, file: List<Trasferimento.FileTrasferimento>): Trasferimento.SessioneTrasferimento {
        val sessione = Trasferimento.creaSessioneInvio(Identita.leggiIdDispositivo(), destinatario, file,
            Trasferimento.ModalitaConferma.AUTOMATICA)
        GestoreInvio.inviaSessioni(listOf(sessione), rete.idRete)
        attendi { !StatoInvio.inCorso }
        return sessione
    }

    /** Modalita' sposta con origini SAF di prova; il ricevente chiede conferma all'utente. */
    private fun preparaSpostaConConferma() {
        // Registers the test provider under the authority used by the content URIs in the move
        // tests, so deletion requests for those documents reach ProviderOriginiProva.
        Robolectric.setupContentProvider(ProviderOriginiProva::class.java, "origini.prova")
        // eliminati is static, so entries left by an earlier test must be cleared here.
        ProviderOriginiProva.eliminati.clear()
        Impostazioni.impostaModalitaCopiaSposta(Impostazioni.ModalitaCopiaSposta.SPOSTA)
        Impostazioni.impostaModalitaNotificaArrivo(Impostazioni.ModalitaNotificaArrivo.CONFERMA)
        GestoreInvio.avviaRiprovaCoda(ctx)
    }

    @Before
    fun prepara() {
        // Fresh ports for each test keep sockets from a previous test from catching this test's
        // traffic.
        Discovery.portaDiscovery = DatagramSocket(0, loopback).use { it.localPort }
        GestoreApp.portaTrasferimento = portaLibera()
        // Every module is initialised with the context before the network is created and the
        // service started below.
        Identita.inizializza(ctx); Sicurezza.inizializza(ctx); Impostazioni.inizializza(ctx); Reti.inizializza(ctx)
        RuoloServer.inizializza(ctx); Instradamento.inizializza(ctx); ViaMigliore.inizializza(ctx)
        CodaInviiSospesi.inizializza(ctx)
        // Resets arrival handling to automatic. Only tests that call preparaSpostaConConferma
        // switch it to confirmation.
        Impostazioni.impostaModalitaNotificaArrivo(Impostazioni.ModalitaNotificaArrivo.AUTOMATICA)
        // The secret "segreta" is reused by the relay test to build its membership proof.
        rete = Reti.creaRete("Casa", "segreta", null)
        servizio = Robolectric.buildService(ServizioRicezione::class.java).create()
        // Waits until a TCP connect succeeds, so no test sends before the receiver is listening.
        attendi { runCatching { Socket(loopback, porta).close() }.isSuccess }
    }

    @After
    fun chiudi() { servizio?.destroy(); Discovery.ferma() }

    @Test
    fun ritentaOraConsegnaLInvioInCodaQuandoIlPariAscolta() {
        // The first route points at a port with no listener, so delivery fails and the session is
        // expected in the pending queue.
        Instradamento.registraPercorso("pari-coda", "127.0.0.1:${portaLibera()}", 2)
        val sessione = invia("pari-coda", fileDiProva("coda.txt" to 10))
        assertNotNull(CodaInviiSospesi.leggiInvio(sessione.idSessione))
        // Re-registering the same peer at the live port lets the manual retry go through, after
        // which the queue entry must disappear.
        Instradamento.registraPercorso("pari-coda", "127.0.0.1:$porta", 2)
        GestoreInvio.ritentaOra(sessione.idSessione)
        attendi { CodaInviiSospesi.leggiInvio(sessione.idSessione) == null }
        // Stesso processo: la sessione registrata ora e' quella del ricevente, pubblicata.
        assertTrue(Trasferimento.leggiSessione(sessione.idSessione)!!.file[0].percorsoLocale.startsWith("content://"))
    }

    @Test
    fun spostaEliminaLOrigineSoloDopoLEsitoPubblicatoDelRicevente() {
        preparaSpostaConConferma()
        val io = Identita.leggiIdDispositivo()
        // The destination is this device itself, so sender and receiver share ConsegneInAttesa and
        // the test provider.
        Instradamento.registraPercorso(io, "127.0.0.1:$porta", 2)
        val file = fileDiProva("sposta.txt" to 20)
        // Links the cache file to a content URI served by the test provider, making it the origin
        // a move must delete.
        Trasferimento.registraOrigineSaf(file[0].percorsoLocale, Uri.parse("content://origini.prova/document/1"))
        val sessione = invia(io, file)
        // The receiver waits for user confirmation, so exactly one delivery stays in progress and
        // no deletion is allowed yet.
        attendi { ConsegneInAttesa.contaInConsegna() == 1 }
        assertTrue(ProviderOriginiProva.eliminati.isEmpty())
        // Un esito che non indica questo dispositivo come mittente non si applica.
        Socket(loopback, porta).use { ProtocolloTrasporto.scriviRiga(it.getOutputStream(), JSONObject().put("tipo", "consegnaEsito")
            .put("hashAtteso", file[0].hashAtteso).put("idRicevente", io).put("esito", "pubblicato")) }
        // A fixed pause rather than a poll, because the expected outcome is that nothing changes.
        Thread.sleep(500)
        assertEquals(1, ConsegneInAttesa.contaInConsegna())
        // Il ricevente accetta e rimanda l'esito al mittente, come fa il dialogo di conferma.
        assertTrue(Trasferimento.confermaSessione(ctx, sessione.idSessione, Impostazioni.leggiCartellaDestinazione()))
        // The outcome names io as sender and identifies the delivery by the file's hash and
        // relative path. Only then may the origin be deleted and the in-progress count drop to
        // zero.
        ConsegneInAttesa.inviaConsegnaEsito(io, file[0].hashAtteso, file[0].percorsoRelativo, "pubblicato")
        attendi { ProviderOriginiProva.eliminati.isNotEmpty() }
        assertEquals(0, ConsegneInAttesa.contaInConsegna())
    }

    @Test
    fun ritentoInSpostaNonEliminaLOrigineNonAncoraPubblicata() {
        preparaSpostaConConferma()
        // An unreachable first route forces the session into the retry queue.
        Instradamento.registraPercorso("pari-ritento", "127.0.0.1:${portaLibera()}", 2)
        val file = fileDiProva("ritento.txt" to 20)
        Trasferimento.registraOrigineSaf(file[0].percorsoLocale, Uri.parse("content://origini.prova/document/2"))
        val sessione = invia("pari-ritento", file)
        assertNotNull(CodaInviiSospesi.leggiInvio(sessione.idSessione))
        // Il ritento arriva, ma il ricevente attende la conferma dell'utente: l'origine resta.
        Instradamento.registraPercorso("pari-ritento", "127.0.0.1:$porta", 2)
        GestoreInvio.ritentaOra(sessione.idSessione)
        attendi { CodaInviiSospesi.leggiInvio(sessione.idSessione) == null }
        // The retried send is delivered, but the receiver still awaits confirmation. The pause
        // gives any early deletion time to show up before the check.
        Thread.sleep(500)
        assertTrue(ProviderOriginiProva.eliminati.isEmpty())
    }

    @Test
    fun viaMiglioreSpostaIFileRestantiSulPercorsoMigliore() {
        // Turns on best-path checks so that a better route appearing during the session can take
        // over the files still to send.
        Impostazioni.impostaControlliViaMiglioreAttivi(true)
        val inoltrati = AtomicLong()
        // Via lenta (priorita' 3) che inoltra al ricevente; appena usata compare la via diretta.
        val lenta = ServerSocket(0, 1, loopback)
        Thread {
            lenta.use { it.accept() }.use { c ->
                Instradamento.registraPercorso("pari-via", "127.0.0.1:$porta", 2)
                Socket(loopback, porta).use { d ->
                    Thread { runCatching { d.getInputStream().copyTo(c.getOutputStream()) } }.start()
                    val buffer = ByteArray(8192)
                    // Copies client-to-receiver until end of stream. runCatching ends the loop
                    // quietly if a socket closes mid-read.
                    runCatching { while (true) { val n = c.getInputStream().read(buffer); if (n < 0) break; d.getOutputStream().write(buffer, 0, n); inoltrati.addAndGet(n.toLong()) } }
                }
            }
        }.start()
        // At first only the slow route exists, with priority 3. The direct route is added later
        // with priority 2.
        Instradamento.registraPercorso("pari-via", "127.0.0.1:${lenta.localPort}", 3)
        // A 1 000-byte file and a 300 000-byte file. The small one can pass through the proxy,
        // while the large one should move to the direct route.
        val sessione = invia("pari-via", fileDiProva("a.bin" to 1_000, "b.bin" to 300_000))
        // Si attende l'esito della sessione: il lotto di un test precedente puo' chiudere StatoInvio prima.
        attendi { sessione.file.all { it.pubblicatoConfermato == true } }
        // At least one byte went through the proxy, but no more than 100 000 out of 301 000 in
        // total, so the large file cannot have crossed the slow route in full.
        assertTrue(inoltrati.get() in 1..100_000)
    }

    @Test
    fun invioTramiteIlRelayDelServerArriva() = DirectoryBootstrapStub().use { directory ->
        CertificatoStub.fidatiNelTest()
        // Bootstrap settings are shared state, so abilitato is turned off again in finally.
        Bootstrap.abilitato = true
        Bootstrap.urlEndpoint = directory.urlEndpoint
        try {
            // Publishes a server card with the loopback address and this device's transfer port,
            // so the local receiver plays the server that relays.
            Bootstrap.registraScheda(Bootstrap.SchedaServer("server-rete", "Server", "127.0.0.1", null, porta, System.currentTimeMillis()))
            // Il percorso diretto del mittente cade; il server invece raggiunge il destinatario.
            val chiusa = ServerSocket(0, 1, loopback)
            // chiusa accepts one connection and closes it immediately. That first contact also
            // repoints the peer at the live port, so the direct attempt fails while the relay can
            // still reach the receiver.
            Thread { chiusa.use { it.accept().use { Instradamento.registraPercorso("pari-relay", "127.0.0.1:$porta", 2) } } }.start()
            Instradamento.registraPercorso("pari-relay", "127.0.0.1:${chiusa.localPort}", 2)
            val sessione = invia("pari-relay", fileDiProva("relay.txt" to 50))
            // Passes once the receiver confirms publication of the single file.
            attendi { sessione.file[0].pubblicatoConfermato == true }
        } finally {
            Bootstrap.abilitato = false
        }
    }

    @Test
    fun relayPassaAlDestinatarioLaChiusuraDelMittente() = ServerSocket(0, 1, loopback).use { destinazione ->
        // Il destinatario risponde solo a fine flusso, cioe' dopo la mezza chiusura del mittente.
        Thread { destinazione.accept().use { it.getInputStream().readBytes(); it.getOutputStream().write("ok".toByteArray()) } }.start()
        Instradamento.registraPercorso("pari-mezzo", "127.0.0.1:${destinazione.localPort}", 2)
        Socket(loopback, porta).use { s ->
            s.soTimeout = 5_000
            // Asks this device to relay to pari-mezzo. The proof is built from both ids and the
            // network secret set in prepara.
            ProtocolloTrasporto.scriviRiga(s.getOutputStream(), JSONObject().put("tipo", "richiestaRelay")
                .put("idRete", rete.idRete).put("idDestinatario", "pari-mezzo").put("idMittente", "mittente-mezzo")
                .put("provaRelay", Sicurezza.provaAppartenenzaRelay("mittente-mezzo", "pari-mezzo", "segreta")))
            // A true esito means the relay accepted. From here on the socket carries raw bytes
            // rather than JSON lines.
            assertTrue(ProtocolloTrasporto.leggiRiga(s.getInputStream())!!.getBoolean("esito"))
            s.getOutputStream().write("richiesta".toByteArray())
            // Closes only the output side, so the reply can still be read.
            s.shutdownOutput()
            assertEquals("ok", String(s.getInputStream().readBytes()))
        }
    }

    /**
     * Edge case: ordering an empty candidate list must return an empty list.
     */
    @Test
    fun riordinoPerRaggiungibilitaDiNessunCandidato() =
        assertEquals(emptyList<Instradamento.PercorsoDispositivo>(), GestoreInvioCandidati.ordinaCandidatiPerRaggiungibilita(emptyList()))

    @Test
    fun catalogoDelServerAttivoRegistraISuoiDispositivi() {
        Reti.impostaReteAttiva(rete.idRete)
        val server = ServerSocket(0, 1, loopback)
        // Registers a fake server on a listening socket and makes it the active one, so the manual
        // search queries it.
        Instradamento.registraServerTrovato("server-catalogo", "127.0.0.1:${server.localPort}")
        Instradamento.impostaServerAttivo("server-catalogo")
        // Answers one request. It checks that the query carries the network id under the lowercase
        // key idrete, then returns one present device and one entry known only to the roster.
        val risposta = Thread {
            server.use { it.accept().use { c ->
                assertEquals(rete.idRete, ProtocolloTrasporto.leggiRiga(c.getInputStream())!!.getString("idrete"))
                ProtocolloTrasporto.scriviRiga(c.getOutputStream(), JSONObject()
                    .put("dispositivi", JSONArray().put(JSONObject().put("id", "remoto").put("nome", "Remoto").put("ip", "127.0.0.1")))
                    .put("roster", JSONArray().put(JSONObject().put("id", "assente").put("nome", "Assente"))))
            } }
        }.also { it.start() }
        GestoreApp.ricercaManuale()
        // Waits at most 10 s for the fake server. The roster check below is what the test asserts
        // on.
        risposta.join(10_000)
        attendi { RuoloServer.elencoRoster(rete.idRete).map { it.idDispositivo }.containsAll(listOf("remoto", "assente")) }
        // Un dispositivo noto solo dal catalogo di un altro server resta nel roster, non fra i presenti.
        RuoloServer.fondiCatalogoRemoto(rete.idRete, listOf(RuoloServer.DispositivoCatalogato("mai-visto", "Mai visto")))
        assertTrue(RuoloServer.elencoRoster(rete.idRete).any { it.idDispositivo == "mai-visto" })
        assertTrue(RuoloServer.elencoDispositivi(rete.idRete).none { it.idDispositivo == "mai-visto" })
    }

    @Test
    fun serverSilenziosoPortaAllaPromozioneDiQuestoDispositivo() {
        // Joins a found network as a member with key "chiave", not as owner, then makes it active.
        val membro = Reti.registraReteTrovata("rete-caduta", "Caduta", "chiave")
        Reti.impostaReteAttiva(membro.idRete)
        // The active server is registered at loopback port 1, an address the test treats as
        // silent.
        Instradamento.registraServerTrovato("server-caduto", "127.0.0.1:1")
        Instradamento.impostaServerAttivo("server-caduto")
        Impostazioni.impostaCandidaturaServer(true)
        // Checks every 50 ms with a zero silence threshold, so the server can count as silent on
        // the first check. Both values are shared, hence the restore in finally.
        Instradamento.intervalloControlloCadutaMillis = 50
        Instradamento.sogliaSilenzioServerMillis = 0
        try {
            // Starts the whole app stack with server candidacy enabled. The promotion is expected
            // from the background check, not from a direct call.
            GestoreApp.inizializzaTutto(ctx, "prova")
            // Il ruolo si attiva subito dopo la promozione: si attendono entrambi.
            attendi { Reti.leggiRete(membro.idRete)!!.eProprietario && RuoloServer.eRuoloServerAttivo(membro.idRete) }
        } finally {
            Impostazioni.impostaCandidaturaServer(false)
            Instradamento.intervalloControlloCadutaMillis = 5_000
            Instradamento.sogliaSilenzioServerMillis = 15_000
        }
    }

    @Test
    fun holePunchingApreIlCanaleDirettoSuLoopback() {
        // Opens two UDP sockets only to learn two free ports, then releases them for the NAT
        // attempts.
        val (pa, pb) = DatagramSocket(0, loopback).use { a -> DatagramSocket(0, loopback).use { b -> a.localPort to b.localPort } }
        val (versoB, versoA) = AttraversamentoNat.scambiaEndpoint(
            AttraversamentoNat.Endpoint("127.0.0.1", pa), AttraversamentoNat.Endpoint("127.0.0.1", pb))
        // Side B tries from its own port pb toward versoA on another thread, so both attempts
        // overlap as hole punching needs.
        val latoB = FutureTask { AttraversamentoNat.tentaConnessioneDiretta(versoA, pb) }.also { Thread(it).start() }
        val latoA = AttraversamentoNat.tentaConnessioneDiretta(versoB, pa)
        // A channel on each side means no relay is needed. Both are closed afterwards, and ?.
        // covers a null result.
        assertFalse(AttraversamentoNat.eNecessarioPassaggioRelay(latoA))
        assertFalse(AttraversamentoNat.eNecessarioPassaggioRelay(latoB.get()))
        latoA?.close(); latoB.get()?.close()
    }
}
