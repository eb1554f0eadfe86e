/*
 * Drives whole transfers inside one process. A ServizioRicezione built by Robolectric listens on a
 * free loopback port. Senders reach it through GestoreInvio, through GestoreInvioFlusso on a raw
 * socket, or through a handshake written by hand with ProtocolloTrasporto's
 * one-JSON-object-per-line format. Before every test, prepara initialises the app's singletons
 * with the test context and creates the "Casa" network whose password the handshakes must prove;
 * afterwards, chiudi destroys the service and restores the transfer port. Sender and receiver
 * share the same singletons, so a session read back by id shows the receiver's view of it.
 */
package com.dortalin.nasosanshare

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.dortalin.nasosanshare.codainviisospesi.CodaInviiSospesi
import com.dortalin.nasosanshare.cronologia.Cronologia
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.instradamento.ViaMigliore
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import com.dortalin.nasosanshare.pubblicazionefile.PubblicazioneFile
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TrasferimentoTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var rete: Reti.Rete
    /**
     * Null until a test starts the receiving service; chiudi destroys it only when it was set.
     */
    private var servizio: ServiceController<ServizioRicezione>? = null
    /**
     * JUnit creates a fresh instance per test, so this captures the port in force when each test
     * begins, and chiudi puts it back.
     */
    private val portaIniziale = GestoreApp.portaTrasferimento

    // Porta libera sul loopback, così i test non si scontrano tra loro né con altri.
    private fun portaLibera() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /**
     * Polls every 50 ms for up to 15 s, then asserts the condition once more, so a timeout fails
     * the test instead of passing silently.
     */
    private fun attendi(condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + 15_000
        while (!condizione() && System.currentTimeMillis() < fine) Thread.sleep(50)
        assertTrue(condizione())
    }

    /**
     * Picks a free port, creates the service on it, and waits until a TCP connect succeeds,
     * because the listener is not yet accepting when create returns; the probe connection is
     * closed at once.
     */
    private fun avviaRicezione(): Int {
        GestoreApp.portaTrasferimento = portaLibera()
        servizio = Robolectric.buildService(ServizioRicezione::class.java).create()
        attendi { runCatching { Socket("127.0.0.1", GestoreApp.portaTrasferimento).close() }.isSuccess }
        return GestoreApp.portaTrasferimento
    }

    /**
     * Writes the bytes to a file in the cache directory, then expands that single path into the
     * selection format that creaSessioneInvio, codificaFile and eseguiInvioSuFlussi take.
     */
    private fun fileDiProva(nome: String, contenuto: ByteArray) =
        Trasferimento.espandiSelezione(listOf(File(ctx.cacheDir, nome).apply { writeBytes(contenuto) }.path))

    @Before
    fun prepara() {
        // Each test initialises every singleton again with the same application context before
        // creating the network it sends on.
        Identita.inizializza(ctx); Sicurezza.inizializza(ctx); Impostazioni.inizializza(ctx); Reti.inizializza(ctx)
        RuoloServer.inizializza(ctx); Instradamento.inizializza(ctx); ViaMigliore.inizializza(ctx)
        CodaInviiSospesi.inizializza(ctx)
        // The id of this network is the one senders present; the password given here is the key a
        // handshake must confirm to be accepted.
        rete = Reti.creaRete("Casa", "segreta", null)
    }

    @After
    fun chiudi() { servizio?.destroy(); GestoreApp.portaTrasferimento = portaIniziale }

    @Test
    fun fileInviatoArrivaPubblicato() {
        Impostazioni.impostaModalitaNotificaArrivo(Impostazioni.ModalitaNotificaArrivo.AUTOMATICA)
        // Registers a direct route for peer "pari" with priority 2 to the port the service listens
        // on, so GestoreInvio knows where to connect.
        Instradamento.registraPercorso("pari", "127.0.0.1:${avviaRicezione()}", 2)
        // 300,000 bytes of a repeating 0..255 pattern (toByte wraps: index 256 gives 0, index 257
        // gives 1), so any misplaced or missing chunk changes the content.
        val contenuto = ByteArray(300_000) { it.toByte() }
        val sessione = Trasferimento.creaSessioneInvio(Identita.leggiIdDispositivo(), "pari",
            fileDiProva("foto.bin", contenuto), Trasferimento.ModalitaConferma.AUTOMATICA)
        GestoreInvio.inviaSessioni(listOf(sessione), rete.idRete)
        // Waits until the sender-side file record reports the publication confirmed by the
        // receiver.
        attendi { sessione.file[0].pubblicatoConfermato == true }
        // Stesso processo: la sessione registrata ora e' quella del ricevente.
        val pubblicato = Uri.parse(Trasferimento.leggiSessione(sessione.idSessione)!!.file[0].percorsoLocale)
        // After publication, percorsoLocale holds a content Uri, so the bytes are read back
        // through the content resolver.
        assertArrayEquals(contenuto, ctx.contentResolver.openInputStream(pubblicato)!!.use { it.readBytes() })
    }

    @Test
    fun sovrascritturaInDownloadSostituisceSoloACopiaRiuscita() {
        Impostazioni.impostaModalitaDuplicato(Impostazioni.ModalitaDuplicato.SOVRASCRIVI)
        // Local helper: writes the text into the cached "doppio.txt", or deletes it when given
        // null so the copy has no source, then publishes it to the public Downloads folder; null
        // marks a failed publication.
        fun pubblica(testo: String?) = PubblicazioneFile.pubblica(ctx, File(ctx.cacheDir, "doppio.txt")
            .apply { if (testo != null) writeText(testo) else delete() }, "doppio.txt", PubblicazioneFile.marcatoreCartellaDownloadPubblica)
        val download = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        // Lists every Downloads entry whose name starts with "doppio" as name=content, so any
        // extra copy made beside the original would show up as a second entry.
        val pubblicati = { download.listFiles()!!.filter { it.name.startsWith("doppio") }.map { "${it.name}=${it.readText()}" } }
        assertNotNull(pubblica("primo"))
        // Copia fallita (staging sparito): il file gia' pubblicato resta com'era.
        assertNull(pubblica(null))
        assertEquals(listOf("doppio.txt=primo"), pubblicati())
        assertNotNull(pubblica("secondo"))
        // Overwriting replaces the file in place: still a single entry, now with the new content.
        assertEquals(listOf("doppio.txt=secondo"), pubblicati())
    }

    @Test
    fun confermaParcheggiaFinoAllAccettazioneERifiutoElimina() {
        Impostazioni.impostaModalitaNotificaArrivo(Impostazioni.ModalitaNotificaArrivo.CONFERMA)
        val porta = avviaRicezione()
        // Sends one file on a fresh socket through GestoreInvioFlusso with a random session id,
        // then returns the session that the receiver stored under that id.
        fun invia(nome: String): Trasferimento.SessioneTrasferimento {
            val id = UUID.randomUUID().toString()
            Socket("127.0.0.1", porta).use { s ->
                GestoreInvioFlusso.eseguiInvioSuFlussi(rete.idRete, "altro", "Altro", "io",
                    fileDiProva(nome, nome.toByteArray()), id,
                    Instradamento.PercorsoDispositivo("127.0.0.1:$porta", 2), s.getInputStream(), s.getOutputStream(), s)
            }
            return Trasferimento.leggiSessione(id)!!
        }
        val accolta = invia("a.txt")
        // In confirmation mode the received file is parked in staging, and at this point
        // percorsoLocale is a plain filesystem path.
        val staging = File(accolta.file[0].percorsoLocale)
        assertEquals(Trasferimento.StatoSessione.INATTESADICONFERMA, accolta.stato)
        assertTrue(staging.exists())
        // Confirming publishes the file to the destination folder, removes the staging copy, and
        // rewrites percorsoLocale as a content Uri. The object read earlier sees the change
        // because it is the same in-process session.
        assertTrue(Trasferimento.confermaSessione(ctx, accolta.idSessione, Impostazioni.leggiCartellaDestinazione()))
        assertFalse(staging.exists())
        val pubblicato = Uri.parse(accolta.file[0].percorsoLocale)
        assertEquals("a.txt", ctx.contentResolver.openInputStream(pubblicato)!!.use { String(it.readBytes()) })

        val rifiutata = invia("b.txt")
        // Rejecting a parked session must delete its staging file.
        Trasferimento.rifiutaSessione(ctx, rifiutata.idSessione)
        assertFalse(File(rifiutata.file[0].percorsoLocale).exists())
    }

    // Handshake del mittente a mano, fino alla risposta del ricevente alla conferma di chiave.
    private fun handshake(s: Socket, idRete: String, chiave: String, saluto: JSONObject = JSONObject()): JSONObject {
        // A new key pair for each call. The greeting carries the public key, the shared secret
        // comes from the receiver's public key, and the confirmation is derived by
        // calcolaConfermaChiave from that secret and the given network password.
        val coppia = Sicurezza.generaCoppiaChiavi()
        // put returns the same JSONObject, so extra fields a caller places in saluto travel in the
        // same greeting line.
        ProtocolloTrasporto.scriviRiga(s.getOutputStream(), saluto.put("idRete", idRete)
            .put("idMittente", "intruso").put("versioneMinimaProtocollo", 1)
            .put("chiavePubblica", ProtocolloTrasporto.codificaChiavePubblica(coppia.public)))
        // The receiver's first reply carries its own public key, which is needed before the
        // confirmation can be computed.
        val remota = ProtocolloTrasporto.leggiRiga(s.getInputStream())!!.getString("chiavePubblica")
        val segreto = Sicurezza.calcolaSegretoCondiviso(coppia.private, ProtocolloTrasporto.decodificaChiavePubblica(remota))
        val conferma = Base64.getEncoder().encodeToString(Sicurezza.calcolaConfermaChiave(segreto, chiave))
        ProtocolloTrasporto.scriviRiga(s.getOutputStream(), JSONObject().put("conferma", conferma))
        // Returns the receiver's verdict line: for example passo "accettato" on success, or a
        // motivo field on refusal.
        return ProtocolloTrasporto.leggiRiga(s.getInputStream())!!
    }

    @Test
    fun pubblicazioneFallitaRegistrataFallitaNellaCronologia() {
        Impostazioni.impostaModalitaNotificaArrivo(Impostazioni.ModalitaNotificaArrivo.AUTOMATICA)
        Impostazioni.impostaCronologiaAttiva(true)
        Cronologia.inizializza(ctx)
        // Cartella di destinazione che nessun provider serve: la pubblicazione fallisce.
        Impostazioni.impostaCartellaDestinazione("content://assente.prova/tree/x")
        val porta = avviaRicezione()
        val id = UUID.randomUUID().toString()
        Socket("127.0.0.1", porta).use { s ->
            GestoreInvioFlusso.eseguiInvioSuFlussi(rete.idRete, "altro", "Altro", "io", fileDiProva("f.txt", "f".toByteArray()), id,
                Instradamento.PercorsoDispositivo("127.0.0.1:$porta", 2), s.getInputStream(), s.getOutputStream(), s)
        }
        // Waits until the history has an entry for this session; its esito must then be FALLITO
        // rather than a success.
        attendi { Cronologia.elencoVoci().any { it.idSessione == id } }
        assertEquals(Cronologia.Esito.FALLITO, Cronologia.elencoVoci().first { it.idSessione == id }.esito)
    }

    @Test
    fun passwordDiReteErrataRifiutata() {
        // Records the origin policy for this network before the attempt, so any change caused by
        // the rejected sender can be seen.
        val policyPrima = Reti.policyOrigineWire(rete.idRete)
        Socket("127.0.0.1", avviaRicezione()).use { s ->
            // La policy d'origine annunciata da chi non prova la PSK non si adotta.
            val saluto = JSONObject().put("policyOrigine", 1).put("versionePolicyOrigine", 99)
            // A confirmation computed with the wrong password is answered with motivo
            // "autenticazione fallita".
            assertEquals("autenticazione fallita", handshake(s, rete.idRete, "sbagliata", saluto).getString("motivo"))
        }
        assertEquals(policyPrima, Reti.policyOrigineWire(rete.idRete))
    }

    @Test
    fun mittenteCheChiedeUnProtocolloPiuNuovoRifiutato() {
        Socket("127.0.0.1", avviaRicezione()).use { s ->
            ProtocolloTrasporto.scriviRiga(s.getOutputStream(), JSONObject().put("idRete", rete.idRete)
                .put("idMittente", "futuro").put("versioneMinimaProtocollo", Identita.protocolloVersione + 1)
                .put("chiavePubblica", ProtocolloTrasporto.codificaChiavePubblica(Sicurezza.generaCoppiaChiavi().public)))
            assertEquals("aggiornamento richiesto", ProtocolloTrasporto.leggiRiga(s.getInputStream())!!.getString("motivo"))
        }
    }

    @Test
    fun mittenteCheChiudeDopoLAccettazioneLasciaLaRetePreferita() {
        // A second network with its own password; "Casa" is then made both default and active.
        val altra = Reti.creaRete("Ufficio", "altra", null)
        Reti.impostaRetePredefinita(rete.idRete)
        Reti.impostaReteAttiva(rete.idRete)
        Socket("127.0.0.1", avviaRicezione()).use { s ->
            assertEquals("accettato", handshake(s, altra.idRete, "altra").getString("passo"))
        }
        // Gives the receiver 500 ms to handle the closed connection; afterwards the active network
        // must still be "Casa".
        Thread.sleep(500)
        assertEquals(rete.idRete, Reti.leggiReteAttiva()?.idRete)
    }

    @Test
    fun portaDiTrasferimentoOccupataRegistrataNelLog() = ServerSocket(0).use { occupata ->
        LogDiagnostico.inizializza(ctx, "prova")
        Impostazioni.impostaLogTecnicoAttivo(true)
        GestoreApp.portaTrasferimento = occupata.localPort
        servizio = Robolectric.buildService(ServizioRicezione::class.java).create()
        attendi { LogDiagnostico.elencoVoci().any { it.azione == "avviaAscolto" } }
    }

    @Test
    fun connessioneAbbandonataNonCancellaLaSessioneRipresa() {
        Impostazioni.impostaModalitaNotificaArrivo(Impostazioni.ModalitaNotificaArrivo.CONFERMA)
        val porta = avviaRicezione()
        val id = UUID.randomUUID().toString()
        // Prima connessione della sessione: manifest mandato, dati mai arrivati (via abbandonata).
        Socket("127.0.0.1", porta).use { vecchia ->
            assertEquals("accettato", handshake(vecchia, rete.idRete, "segreta").getString("passo"))
            // Sends the manifest line for the session after acceptance but never the file data,
            // and leaves the socket open.
            ProtocolloTrasporto.scriviRiga(vecchia.getOutputStream(), JSONObject().put("idSessione", id)
                .put("file", ProtocolloTrasporto.codificaFile(fileDiProva("vecchio.txt", "v".toByteArray()))))
            // The pause lets the receiver register the session from the manifest before the second
            // connection reuses its id.
            Thread.sleep(300)
            // La stessa sessione riprende su una nuova connessione.
            Socket("127.0.0.1", porta).use { s ->
                GestoreInvioFlusso.eseguiInvioSuFlussi(rete.idRete, "altro", "Altro", "io", fileDiProva("nuovo.txt", "n".toByteArray()), id,
                    Instradamento.PercorsoDispositivo("127.0.0.1:$porta", 2), s.getInputStream(), s.getOutputStream(), s)
            }
        }
        // Both sockets are closed by now; the wait lets the receiver finish with the abandoned
        // connection, after which the resumed session's file must still exist.
        Thread.sleep(500)
        assertTrue(File(Trasferimento.leggiSessione(id)!!.file[0].percorsoLocale).exists())
    }

    @Test
    fun destinatarioIrraggiungibileVaInCoda() {
        // Routes the peer to a port that was free a moment ago and has no listener, so the
        // connection is refused.
        Instradamento.registraPercorso("assente", "127.0.0.1:${portaLibera()}", 2)
        val file = fileDiProva("c.txt", "c".toByteArray())
        val sessione = Trasferimento.creaSessioneInvio(Identita.leggiIdDispositivo(), "assente", file,
            Trasferimento.ModalitaConferma.AUTOMATICA)
        GestoreInvio.inviaSessioni(listOf(sessione), rete.idRete)
        // The unsent session must be queued under its own id, with the same file paths it was
        // created with.
        attendi { CodaInviiSospesi.leggiInvio(sessione.idSessione) != null }
        assertEquals(listOf(file[0].percorsoLocale), CodaInviiSospesi.leggiInvio(sessione.idSessione)!!.percorsiFile)
    }

    @Test
    fun letturaRigaLasciaIByteSeguenti() {
        // A JSON line followed by four raw bytes: leggiRiga must stop at the newline without
        // reading further, so binary data after a header stays on the stream.
        val flusso = ByteArrayInputStream("{\"passo\":\"accettato\"}\n".toByteArray() + byteArrayOf(0, 0, 16, 16))
        assertEquals("accettato", ProtocolloTrasporto.leggiRiga(flusso)!!.getString("passo"))
        assertArrayEquals(byteArrayOf(0, 0, 16, 16), flusso.readBytes())
        // At end of stream leggiRiga returns null rather than throwing.
        assertNull(ProtocolloTrasporto.leggiRiga(flusso))
    }

    @Test
    fun manifestConPuntoPuntoRifiutato() {
        // "cartella/.." cancels out, and the remaining ".." climbs above the base directory, so
        // the entry would land outside the receiving folder.
        val voce = JSONObject().put("percorsoRelativo", "cartella/../../fuori.txt").put("dimensione", 1)
        // decodificaFile must reject that path with IllegalArgumentException instead of building a
        // file outside the base.
        assertThrows(IllegalArgumentException::class.java) {
            ProtocolloTrasporto.decodificaFile(JSONArray().put(voce), File(ctx.filesDir, "ricezione_in_corso/s").path)
        }
    }
}
