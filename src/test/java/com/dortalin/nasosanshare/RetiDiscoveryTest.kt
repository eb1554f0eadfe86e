package com.dortalin.nasosanshare

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.DiscoveryInvito
import com.dortalin.nasosanshare.discovery.RetiBloccateLocali
import com.dortalin.nasosanshare.discovery.avviaAscolto
import com.dortalin.nasosanshare.discovery.costruisciMessaggioAnnunciofnz
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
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

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val loopback = InetAddress.getLoopbackAddress()

    @Before
    fun prepara() {
        Discovery.portaDiscovery = DatagramSocket(0, loopback).use { it.localPort }
        GestoreApp.portaTrasferimento = ServerSocket(0, 1, loopback).use { it.localPort }
        Identita.inizializza(ctx); Impostazioni.inizializza(ctx); Reti.inizializza(ctx)
        RetiBloccateLocali.inizializza(ctx); RuoloServer.inizializza(ctx); Instradamento.inizializza(ctx)
    }

    @After
    fun chiudi() = Discovery.ferma()

    /**
     * Discovery dell'app con il solo ascolto UDP: Discovery.avvia registra la callback di
     * GestoreAppDiscovery e poi legge applicationContext, che qui fallisce apposta prima che
     * partano annunci in broadcast e scansione verso la LAN.
     */
    private fun avviaSoloAscolto() {
        val senzaLan = object : ContextWrapper(ctx) {
            override fun getApplicationContext(): Context = throw IllegalStateException("solo loopback")
        }
        runCatching { GestoreAppDiscovery.avviaDiscoveryfnz(senzaLan) }
        Discovery.avviaAscolto()
        Thread.sleep(300)
    }

    private fun inviaUdp(json: JSONObject) = DatagramSocket().use {
        val dati = json.toString().toByteArray()
        it.send(DatagramPacket(dati, dati.size, loopback, Discovery.portaDiscovery))
    }

    private fun attendi(condizione: () -> Boolean): Boolean {
        repeat(50) { if (condizione()) return true; Thread.sleep(100) }
        return false
    }

    /** Un "proprietario" su loopback che risponde a una sola richiesta. */
    private fun rispondiUnaVolta(gestore: (JSONObject, OutputStream) -> Unit): Thread {
        val server = ServerSocket(GestoreApp.portaTrasferimento, 1, loopback)
        return Thread {
            server.use { s -> s.accept().use { c -> gestore(ProtocolloTrasporto.leggiRigafnz(c.getInputStream())!!, c.getOutputStream()) } }
        }.also { it.start() }
    }

    @Test
    fun annuncioDiUnPeerRegistraDispositivoEPercorsoVersoLaPortaTrasferimento() {
        avviaSoloAscolto()
        val annuncio = JSONObject(String(Discovery.costruisciMessaggioAnnunciofnz()))
            .put("idDispositivo", "peer-annuncio").put("nomeDispositivo", "Peer")
        inviaUdp(annuncio)
        val percorso = "127.0.0.1:${GestoreApp.portaTrasferimento}"
        assertTrue(attendi { Instradamento.percorsiDispositivo("peer-annuncio").any { it.indirizzo == percorso } })
        assertEquals("Peer", Discovery.elencoTrovati().first { it.idDispositivo == "peer-annuncio" }.nomeDispositivo)
    }

    @Test
    fun reteConPasswordRifiutaIngressoConPasswordErrataEAccettaQuellaGiusta() {
        val rete = Reti.creaRete("Casa", "segreta", null)
        val servizio = Robolectric.buildService(ServizioRicezione::class.java).create()
        try {
            assertTrue(attendi { runCatching { Socket(loopback, GestoreApp.portaTrasferimento).close() }.isSuccess })
            assertFalse(GestoreIngressoRete.verificaIngressoMultifnz(rete.idRete, listOf("127.0.0.1"), "sbagliata").esito)
            val giusta = GestoreIngressoRete.verificaIngressoMultifnz(rete.idRete, listOf("127.0.0.1"), "segreta")
            assertTrue(giusta.esito)
            assertEquals(rete.nome, giusta.nome)
        } finally {
            servizio.destroy()
        }
    }

    @Test
    fun invitoRifiutatoBloccaLaRetePer24Ore() {
        var ricevuti = 0
        DiscoveryInvito.alInvitoRicevutofnz = { ricevuti++ }
        val prima = System.currentTimeMillis()
        DiscoveryInvito.rifiutaInvitofnz("rete-invito", "Ufficio", "127.0.0.1")
        val scadenza = RetiBloccateLocali.elencofnz().first { it.idRete == "rete-invito" }.scadenzaMillis!!
        assertTrue(scadenza - prima in 86_400_000L..86_400_000L + (System.currentTimeMillis() - prima))
        fun invito(idRete: String) = JSONObject().put("idRete", idRete).put("nomeRete", "Ufficio").put("idDispositivo", "peer-invito")
        DiscoveryInvito.gestisciInvitoRicevutofnz(invito("rete-invito"), "127.0.0.1")
        assertEquals(0, ricevuti)
        DiscoveryInvito.gestisciInvitoRicevutofnz(invito("rete-libera"), "127.0.0.1")
        assertEquals(1, ricevuti)
    }

    @Test
    fun listaBlocchiDelProprietarioAccettataSoloConProvaValida() {
        val rete = Reti.creaRete("Blocchi", "chiave", null)
        Reti.bloccaDispositivofnz(rete.idRete, "intruso")
        val proprietario = rispondiUnaVolta { richiesta, uscita -> ServizioRicezioneRoundTrip.gestisciRichiestaListaBlocchifnz(richiesta, uscita) }
        assertEquals(listOf("intruso"), GestoreIngressoRete.richiediListaBlocchifnz("127.0.0.1", rete.idRete)?.elenco)
        proprietario.join()
        // Un falso proprietario firma con un'altra chiave.
        val canonica = GestoreIngressoRete.canonicaleBlocchifnz(rete.idRete, listOf("tutti"), 9)
        rispondiUnaVolta { _, uscita ->
            ProtocolloTrasporto.scriviRigafnz(uscita, JSONObject().put("dispositiviBloccati", JSONArray(listOf("tutti")))
                .put("versioneBlocchi", 9).put("provaBlocchi", Sicurezza.provaAppartenenzaTestofnz(canonica, "altra")))
        }
        assertNull(GestoreIngressoRete.richiediListaBlocchifnz("127.0.0.1", rete.idRete))
    }

    @Test
    fun promozioneConProvaErrataIgnorata() {
        val rete = Reti.registraReteTrovata("rete-promo", "Promo", "chiave")
        Reti.impostaReteAttiva(rete.idRete)
        avviaSoloAscolto()
        fun promozione(id: String, chiave: String) = JSONObject().put("tipo", "promozioneServer")
            .put("idRete", rete.idRete).put("idDispositivo", id).put("nomeDispositivo", id)
            .put("porta", GestoreApp.portaTrasferimento)
            .put("provaPromozione", Sicurezza.provaAppartenenzaTestofnz("${rete.idRete}|$id", chiave))
        inviaUdp(promozione("falso-server", "sbagliata"))
        inviaUdp(promozione("vero-server", "chiave"))
        // Il listener elabora in ordine: adottato il vero, il falso e' gia' stato scartato.
        assertTrue(attendi { Reti.leggiRete(rete.idRete)?.idProprietarioConosciuto == "vero-server" })
        assertNull(Instradamento.leggiServer("falso-server"))
    }
}
