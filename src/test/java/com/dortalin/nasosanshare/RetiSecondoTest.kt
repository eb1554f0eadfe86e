/*
 * Covers four cases on loopback. A member must leave a network its owner deleted, and "Add
 * network" must query a running ServizioRicezione for its active network. An invitation must be
 * accepted through the Compose dialog in MainActivity, and becoming owner must update DDNS on a
 * local stub server. prepara reuses preparaReteLoopback for fresh ports and modules, and chiudi
 * stops discovery. The invitation test switches roles halfway: it stops discovery, binds the
 * discovery port itself to catch the reply, and answers the password check with a one-shot owner.
 */
package com.dortalin.nasosanshare

import android.content.Context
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
import com.dortalin.nasosanshare.discovery.costruisciMessaggioAnnuncio
import com.dortalin.nasosanshare.reti.Reti
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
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

    /**
     * An empty Compose rule, because ActivityScenario launches the activity inside the test.
     */
    @get:Rule val regola = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val loopback = InetAddress.getLoopbackAddress()

    @Before
    fun prepara() = preparaReteLoopback()

    @After
    fun chiudi() = Discovery.ferma()

    /**
     * Blocks until one datagram arrives and parses its payload as JSON. The caller sets the
     * timeout.
     */
    private fun ricevi(presa: DatagramSocket) =
        DatagramPacket(ByteArray(65535), 65535).also { presa.receive(it) }.let { JSONObject(String(it.data, 0, it.length)) }

    @Test
    fun reteEliminataDalProprietarioEsceAncheDalMembro() {
        val rete = Reti.registraReteTrovata("rete-eliminata", "Vecchia", null)
        // The deletion message names proprietario as sender, matching the owner recorded here.
        Reti.aggiornaProprietarioConosciuto(rete.idRete, "proprietario")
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
            val info = GestoreIngressoRete.richiediInfoReteMulti(listOf("127.0.0.1"))
            assertNull(info.motivo)
            assertEquals(rete.idRete, info.idRete)
            assertEquals(rete.nome, info.nome)
            // The network was created with a password, so the answer must say that joining needs
            // one.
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
        // The invite is built while this device still belongs to the network. The device then
        // leaves so it can play the invited side.
        val invito = JSONObject(String(Discovery.costruisciMessaggioAnnuncio(sonda = true, idReteInvito = rete.idRete)))
            .put("idDispositivo", "peer-invito").put("nomeDispositivo", "Capo")
        Reti.uscitaRete(rete.idRete) // l'invitato non e' membro
        // Clears any pending invite, so only the one sent below can satisfy the wait.
        StatoInvito.concludiInvito()
        ascolta()
        inviaUdp(invito)
        assertTrue(attendi { StatoInvito.invitoInAttesa?.idRete == rete.idRete })
        Discovery.ferma()
        // La porta si libera quando il thread di ascolto ha chiuso il suo socket.
        var presa: DatagramSocket? = null
        assertTrue(attendi { presa = runCatching { DatagramSocket(Discovery.portaDiscovery, loopback) }.getOrNull(); presa != null })
        // The test now plays the inviter, and the invited side's reply is expected on this socket.
        presa!!.use { invitante ->
            invitante.soTimeout = 10_000
            // The one-shot owner accepts only "segreta" as password.
            rispondiUnaVolta { r, uscita ->
                ProtocolloTrasporto.scriviRiga(uscita, JSONObject().put("esito", r.optString("password") == "segreta").put("nome", "Ufficio"))
            }
            ActivityScenario.launch(MainActivity::class.java).use {
                regola.onNode(hasSetTextAction() and hasText("Password")).performTextInput("segreta")
                regola.onNodeWithText("Si").performClick()
                // The network appearing locally is the sign that "Si" went through.
                regola.waitUntil(10_000) { Reti.leggiRete(rete.idRete) != null }
                assertEquals("accettato", ricevi(invitante).getString("esito"))
            }
        }
        // Afterwards the typed password is stored as the network key and no invite is left
        // pending.
        assertEquals("segreta", Reti.chiavePairingRete(rete.idRete))
        assertNull(StatoInvito.invitoInAttesa)
    }

    /** Diventare proprietario della rete attiva avvia l'aggiornamento DDNS. */
    @Test
    fun proprietarioDellaReteAttivaAggiornaIlDdns() = ServerDdnsStub().use { server ->
        CertificatoStub.fidatiNelTest()
        server.aggiungiUtenteDyndns2("utente", "segreta", "casa.esempio.test")
        Ddns.inizializza(ctx)
        // Stops the periodic task so only the ownership change can trigger an update.
        Ddns.fermaAggiornamentoPeriodico()
        Ddns.impostaCredenziali(true, "casa.esempio.test", "utente", "segreta", "127.0.0.1:${server.porta}")
        val rete = Reti.registraReteTrovata("rete-ddns", "Remota", null)
        Reti.impostaReteAttiva(rete.idRete)
        // No record before the switch, so the address that appears later can only come from
        // impostaProprietario.
        assertFalse(server.indirizzi.containsKey("casa.esempio.test"))
        try {
            Reti.impostaProprietario(rete.idRete)
            assertTrue(attendi { server.indirizzi["casa.esempio.test"] == "127.0.0.1" })
        } finally {
            // Turns DDNS off and leaves the network so this state does not carry into other tests.
            Ddns.impostaCredenziali(false, "", "", "", "")
            Reti.uscitaRete(rete.idRete)
        }
    }
}
