package com.dortalin.nasosanshare

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dortalin.nasosanshare.ddns.Ddns
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.RetiBloccateLocali
import com.dortalin.nasosanshare.discovery.avviaAscolto
import com.dortalin.nasosanshare.discovery.costruisciMessaggioAnnunciofnz
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import stubs.CertificatoStub
import stubs.ServerDdnsStub

/** Reti eliminate, "Aggiungi rete", inviti accettati e DDNS del proprietario, su loopback. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // come ServiziEsterniTest: TLS del JDK per lo stand-in DDNS
class RetiSecondoTest {

    @get:Rule val regola = createEmptyComposeRule()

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

    /** Callback di GestoreAppDiscovery senza annunci verso la LAN (come in RetiDiscoveryTest). */
    private fun collegaDiscovery() {
        val senzaLan = object : ContextWrapper(ctx) {
            override fun getApplicationContext(): Context = throw IllegalStateException("solo loopback")
        }
        runCatching { GestoreAppDiscovery.avviaDiscoveryfnz(senzaLan) }
    }

    private fun ascolta() { Discovery.avviaAscolto(); Thread.sleep(300) }

    private fun inviaUdp(json: JSONObject) = DatagramSocket().use {
        val dati = json.toString().toByteArray()
        it.send(DatagramPacket(dati, dati.size, loopback, Discovery.portaDiscovery))
    }

    private fun ricevi(presa: DatagramSocket) =
        DatagramPacket(ByteArray(65535), 65535).also { presa.receive(it) }.let { JSONObject(String(it.data, 0, it.length)) }

    private fun attendi(condizione: () -> Boolean): Boolean {
        repeat(50) { if (condizione()) return true; Thread.sleep(100) }
        return false
    }

    private fun rispondiUnaVolta(gestore: (JSONObject, OutputStream) -> Unit) {
        val server = ServerSocket(GestoreApp.portaTrasferimento, 1, loopback)
        Thread { server.use { s -> s.accept().use { c -> gestore(ProtocolloTrasporto.leggiRigafnz(c.getInputStream())!!, c.getOutputStream()) } } }.start()
    }

    /** "Elimina per tutti" del proprietario conosciuto fa uscire il membro dalla rete. */
    @Test
    fun reteEliminataDalProprietarioEsceAncheDalMembro() {
        val rete = Reti.registraReteTrovata("rete-eliminata", "Vecchia", null)
        Reti.aggiornaProprietarioConosciutofnz(rete.idRete, "proprietario")
        collegaDiscovery()
        ascolta()
        inviaUdp(JSONObject().put("tipo", "reteEliminata").put("idRete", rete.idRete).put("idDispositivo", "proprietario"))
        assertTrue(attendi { Reti.leggiRete(rete.idRete) == null })
    }

    /** "Aggiungi rete": il dispositivo interrogato risponde con la sua rete attiva. */
    @Test
    fun aggiungiReteOttieneLaReteDelDispositivo() {
        val rete = Reti.creaRete("Casa", "segreta", null)
        Reti.impostaReteAttiva(rete.idRete)
        collegaDiscovery()
        val servizio = Robolectric.buildService(ServizioRicezione::class.java).create()
        try {
            assertTrue(attendi { runCatching { java.net.Socket(loopback, GestoreApp.portaTrasferimento).close() }.isSuccess })
            val info = GestoreIngressoRete.richiediInfoReteMultifnz(listOf("127.0.0.1"))
            assertNull(info.motivo)
            assertEquals(rete.idRete, info.idRete)
            assertEquals(rete.nome, info.nome)
            assertTrue(info.richiedePasswordIngresso)
        } finally {
            servizio.destroy()
        }
    }

    /** Un invito lungo una strada arriva al dialogo; "Si" con la password registra la rete e risponde "accettato". */
    @Test
    fun invitoAccettatoRegistraLaRete() {
        val rete = Reti.creaRete("Ufficio", "segreta", null)
        collegaDiscovery()
        val invito = JSONObject(String(Discovery.costruisciMessaggioAnnunciofnz(sonda = true, idReteInvito = rete.idRete)))
            .put("idDispositivo", "peer-invito").put("nomeDispositivo", "Capo")
        Reti.uscitaRete(rete.idRete) // l'invitato non e' membro
        StatoInvito.concludiInvitofnz()
        ascolta()
        inviaUdp(invito)
        assertTrue(attendi { StatoInvito.invitoInAttesa?.idRete == rete.idRete })
        Discovery.ferma()
        // La porta si libera quando il thread di ascolto ha chiuso il suo socket.
        var presa: DatagramSocket? = null
        assertTrue(attendi { presa = runCatching { DatagramSocket(Discovery.portaDiscovery, loopback) }.getOrNull(); presa != null })
        presa!!.use { invitante ->
            invitante.soTimeout = 10_000
            rispondiUnaVolta { r, uscita ->
                ProtocolloTrasporto.scriviRigafnz(uscita, JSONObject().put("esito", r.optString("password") == "segreta").put("nome", "Ufficio"))
            }
            ActivityScenario.launch(MainActivity::class.java).use {
                regola.onNode(hasSetTextAction() and hasText("Password")).performTextInput("segreta")
                regola.onNodeWithText("Si").performClick()
                regola.waitUntil(10_000) { Reti.leggiRete(rete.idRete) != null }
                assertEquals("accettato", ricevi(invitante).getString("esito"))
            }
        }
        assertEquals("segreta", Reti.chiavePairingRete(rete.idRete))
        assertNull(StatoInvito.invitoInAttesa)
    }

    /** Diventare proprietario della rete attiva avvia l'aggiornamento DDNS. */
    @Test
    fun proprietarioDellaReteAttivaAggiornaIlDdns() = ServerDdnsStub().use { server ->
        CertificatoStub.fidatiNelTestfnz()
        server.aggiungiUtenteDyndns2("utente", "segreta", "casa.esempio.test")
        Ddns.inizializza(ctx)
        Ddns.fermaAggiornamentoPeriodico()
        Ddns.impostaCredenziali(true, "casa.esempio.test", "utente", "segreta", "127.0.0.1:${server.porta}")
        val rete = Reti.registraReteTrovata("rete-ddns", "Remota", null)
        Reti.impostaReteAttiva(rete.idRete)
        assertFalse(server.indirizzi.containsKey("casa.esempio.test"))
        try {
            Reti.impostaProprietario(rete.idRete)
            assertTrue(attendi { server.indirizzi["casa.esempio.test"] == "127.0.0.1" })
        } finally {
            Ddns.impostaCredenziali(false, "", "", "", "")
            Reti.uscitaRete(rete.idRete)
        }
    }
}
