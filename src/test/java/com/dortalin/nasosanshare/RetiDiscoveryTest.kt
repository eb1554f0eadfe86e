/*
 * Exercises discovery, invitations, network entry and server promotion between this process and
 * simulated peers on loopback. UDP messages are sent with inviaUdp, and single-shot TCP owners are
 * built with rispondiUnaVolta. prepara assigns fresh ports and initialises the modules through
 * preparaReteLoopback, and chiudi stops discovery after every test. Tests that need incoming UDP
 * first wire the discovery callback without LAN traffic, then start the listener. One test creates
 * a veth pair with the ip tool so broadcasts come back to this process, and deletes it in finally.
 */
package com.dortalin.nasosanshare

import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.DiscoveryInvito
import com.dortalin.nasosanshare.discovery.EsitoInvitoRete
import com.dortalin.nasosanshare.discovery.RetiBloccateLocali
import com.dortalin.nasosanshare.discovery.avviaAnnuncio
import com.dortalin.nasosanshare.discovery.costruisciMessaggioAnnuncio
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Discovery, reti, inviti e ruolo server: due dispositivi via socket su loopback. */
@RunWith(RobolectricTestRunner::class)
class RetiDiscoveryTest {

    private val loopback = InetAddress.getLoopbackAddress()

    @Before
    fun prepara() = preparaReteLoopback()

    @After
    fun chiudi() = Discovery.ferma()

    /**
     * Registers the discovery callback before starting the listener, then gives the listener a
     * short time to bind.
     */
    private fun avviaSoloAscolto() { collegaDiscovery(); ascolta() }

    @Test
    fun annuncioDiUnPeerRegistraDispositivoEPercorsoVersoLaPortaTrasferimento() {
        avviaSoloAscolto()
        val casa = Reti.creaRete("Casa", null, null)
        // Saves the origin policy so the test can show that a foreign announcement with the same
        // name and version 9 leaves it untouched.
        val policyPrima = Reti.policyOrigineWire(casa.idRete)
        // Il peer annuncia un'altra rete con lo stesso nome della nostra.
        val annuncio = JSONObject(String(Discovery.costruisciMessaggioAnnuncio()))
            .put("idDispositivo", "peer-annuncio").put("nomeDispositivo", "Peer")
            .put("idRete", "altra-casa").put("nomeRete", "Casa").put("policyOrigine", 1).put("versionePolicyOrigine", 9)
        inviaUdp(annuncio)
        // The announcement is built from this device's own message, so the route it creates points
        // at the local transfer port.
        val percorso = "127.0.0.1:${GestoreApp.portaTrasferimento}"
        assertTrue(attendi { Instradamento.percorsiDispositivo("peer-annuncio").any { it.indirizzo == percorso } })
        assertEquals("Peer", Discovery.elencoTrovati().first { it.idDispositivo == "peer-annuncio" }.nomeDispositivo)
        // Pauses before the negative check so that a late policy update would be caught.
        Thread.sleep(300)
        assertEquals(policyPrima, Reti.policyOrigineWire(casa.idRete))
    }

    @Test
    fun rispostaAUnNuovoInvitoVaSottoLaNuovaRete() {
        // Two results for the same invited device. The later one, for rete-b, must replace the
        // first, and single fails if both remain.
        StatoInvito.pubblicaEsitoInvito(EsitoInvitoRete("rete-a", "A", "invitato", "D", "inAttesa"), "10.0.0.5")
        StatoInvito.pubblicaEsitoInvito(EsitoInvitoRete("rete-b", "B", "invitato", "D", "inAttesa"), "10.0.0.6")
        val voce = StatoInvito.elencoInvitiInviati().single { it.idDispositivo == "invitato" }
        assertEquals("rete-b" to "10.0.0.6", voce.idRete to voce.indirizzoIp)
    }

    /** Il server di una rete (regime passivo) si fa sentire a ogni giro, anche se l'annuncio non cambia. */
    @Test
    fun serverInRegimePassivoSiAnnunciaAOgniGiro() {
        // Un veth nel namespace del test: i broadcast degli annunci tornano a questo processo.
        fun ip(vararg argomenti: String) = ProcessBuilder(listOf("ip") + argomenti).inheritIO().start().waitFor()
        // Needs permission to create links. A non-zero exit fails the test before anything else
        // runs.
        assertEquals(0, ip("link", "add", "vprova", "type", "veth", "peer", "name", "vprova2"))
        try {
            // brd + makes ip derive the broadcast address from the prefix length.
            ip("addr", "add", "10.47.9.1/24", "brd", "+", "dev", "vprova"); ip("link", "set", "vprova", "up"); ip("link", "set", "vprova2", "up")
            Reti.impostaReteAttiva(Reti.creaRete("Casa", null, null).idRete)
            collegaDiscovery()
            // The owner of the active network is expected not to search actively, which is the
            // passive regime.
            assertEquals(false, Discovery.fornisciDeveCercareAttivamente?.invoke())
            // One start-up repetition and a 200 ms passive interval. Four datagrams within the 3 s
            // receive timeout can only arrive if the passive loop keeps announcing, and a timeout
            // throws and fails the test.
            Discovery.ripetizioniAnnuncioAvvio = 1
            Discovery.intervalloAnnuncioPassivoMillis = 200
            DatagramSocket(Discovery.portaDiscovery).use { ascolto ->
                ascolto.soTimeout = 3000
                Discovery.avviaAnnuncio()
                repeat(4) { ascolto.receive(DatagramPacket(ByteArray(65535), 65535)) }
            }
        } finally {
            ip("link", "del", "vprova")
        }
    }

    @Test
    fun reteConPasswordRifiutaIngressoConPasswordErrataEAccettaQuellaGiusta() {
        val rete = Reti.creaRete("Casa", "segreta", null)
        val servizio = Robolectric.buildService(ServizioRicezione::class.java).create()
        try {
            assertTrue(attendi { runCatching { Socket(loopback, GestoreApp.portaTrasferimento).close() }.isSuccess })
            // The running service must refuse the wrong password. The right one returns esito true
            // and the network's name.
            assertFalse(GestoreIngressoRete.verificaIngressoMulti(rete.idRete, listOf("127.0.0.1"), "sbagliata").esito)
            val giusta = GestoreIngressoRete.verificaIngressoMulti(rete.idRete, listOf("127.0.0.1"), "segreta")
            assertTrue(giusta.esito)
            assertEquals(rete.nome, giusta.nome)
        } finally {
            servizio.destroy()
        }
    }

    @Test
    fun dispositivoMutoNonFermaLaVerificaSugliIndirizziSeguenti() =
        ServerSocket(GestoreApp.portaTrasferimento, 1, InetAddress.getByName("127.0.0.2")).use {
            // 127.0.0.2 accetta la connessione e non risponde mai; 127.0.0.1 risponde.
            rispondiUnaVolta { _, uscita -> ProtocolloTrasporto.scriviRiga(uscita, JSONObject().put("esito", true).put("nome", "Casa")) }
            // The mute address is listed first. The check runs on a daemon thread bounded by 20 s,
            // so a hang there fails the test instead of blocking it.
            val verifica = FutureTask { GestoreIngressoRete.verificaIngressoMulti("rete-muta", listOf("127.0.0.2", "127.0.0.1"), "x") }
            Thread(verifica).apply { isDaemon = true }.start()
            assertTrue(verifica.get(20, TimeUnit.SECONDS).esito)
        }

    @Test
    fun invitoRifiutatoBloccaLaRetePer24Ore() {
        var ricevuti = 0
        DiscoveryInvito.alInvitoRicevuto = { ricevuti++ }
        val prima = System.currentTimeMillis()
        DiscoveryInvito.rifiutaInvito("rete-invito", "Ufficio", "127.0.0.1")
        val scadenza = RetiBloccateLocali.elenco().first { it.idRete == "rete-invito" }.scadenzaMillis!!
        // The expiry must be 24 h after the refusal, between prima plus 86 400 000 ms and that
        // value plus the time the call took.
        assertTrue(scadenza - prima in 86_400_000L..86_400_000L + (System.currentTimeMillis() - prima))
        fun invito(idRete: String) = JSONObject().put("idRete", idRete).put("nomeRete", "Ufficio").put("idDispositivo", "peer-invito")
        DiscoveryInvito.gestisciInvitoRicevuto(invito("rete-invito"), "127.0.0.1")
        // An invite for the blocked network must not reach the callback, while one for another
        // network does, so the counter goes from 0 to 1.
        assertEquals(0, ricevuti)
        DiscoveryInvito.gestisciInvitoRicevuto(invito("rete-libera"), "127.0.0.1")
        assertEquals(1, ricevuti)
    }

    @Test
    fun listaBlocchiDelProprietarioAccettataSoloConProvaValida() {
        val rete = Reti.creaRete("Blocchi", "chiave", null)
        Reti.bloccaDispositivo(rete.idRete, "intruso")
        // The local owner answers with the real handler, so the list comes back with a valid
        // proof.
        val proprietario = rispondiUnaVolta { richiesta, uscita -> ServizioRicezioneRoundTrip.gestisciRichiestaListaBlocchi(richiesta, uscita) }
        assertEquals(listOf("intruso"), GestoreIngressoRete.richiediListaBlocchi("127.0.0.1", rete.idRete)?.elenco)
        // Waits for the first owner to release the transfer port before rispondiUnaVolta binds it
        // again.
        proprietario.join()
        // Un falso proprietario firma con un'altra chiave.
        val canonica = GestoreIngressoRete.testoCanonicoBlocchi(rete.idRete, listOf("tutti"), 9)
        rispondiUnaVolta { _, uscita ->
            ProtocolloTrasporto.scriviRiga(uscita, JSONObject().put("dispositiviBloccati", JSONArray(listOf("tutti")))
                .put("versioneBlocchi", 9).put("provaBlocchi", Sicurezza.provaAppartenenzaTesto(canonica, "altra")))
        }
        assertNull(GestoreIngressoRete.richiediListaBlocchi("127.0.0.1", rete.idRete))
    }

    @Test
    fun promozioneConProvaErrataIgnorata() {
        val rete = Reti.registraReteTrovata("rete-promo", "Promo", "chiave")
        Reti.impostaReteAttiva(rete.idRete)
        avviaSoloAscolto()
        // The proof covers idRete|idDispositivo with the given key. Only the proof built with
        // "chiave" matches the network.
        fun promozione(id: String, chiave: String) = JSONObject().put("tipo", "promozioneServer")
            .put("idRete", rete.idRete).put("idDispositivo", id).put("nomeDispositivo", id)
            .put("porta", GestoreApp.portaTrasferimento)
            .put("provaPromozione", Sicurezza.provaAppartenenzaTesto("${rete.idRete}|$id", chiave))
        inviaUdp(promozione("falso-server", "sbagliata"))
        inviaUdp(promozione("vero-server", "chiave"))
        // Il listener elabora in ordine: adottato il vero, il falso e' gia' stato scartato.
        assertTrue(attendi { Reti.leggiRete(rete.idRete)?.idProprietarioConosciuto == "vero-server" })
        // The rejected promotion must leave no server entry behind.
        assertNull(Instradamento.leggiServer("falso-server"))
    }
}
