/*
 * Runs MainActivity under Robolectric with the Compose test rule. It checks incoming share
 * intents, the document picker, the manual PDF, exiting, the inactivity timeout and the boot
 * receiver. Rule order matters: porte runs first, picking free loopback ports for discovery and
 * transfer and clearing FileProvider's static cache. Only then does regola launch the activity,
 * which binds those ports and serves Uris for this test's filesDir. Shared or picked files are
 * copied into cacheDir/invio_in_corso, which staging() reads to see what the activity kept.
 */
package com.dortalin.nasosanshare.interfaccia

import android.app.Activity
import android.app.AlarmManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.dortalin.nasosanshare.GestoreApp
import com.dortalin.nasosanshare.MainActivity
import com.dortalin.nasosanshare.ServizioRicezione
import com.dortalin.nasosanshare.codainviisospesi.CodaInviiSospesi
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.trasferimento.StatoInvio
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** Jobs 2, 3, 19 and 20 from MainActivity, its manifest parts and ServizioRicezione. */
@RunWith(RobolectricTestRunner::class)
class AttivitaTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // porte libere su loopback prima che l'activity avvii discovery e ricezione
    @get:Rule(order = 0) val porte = object : ExternalResource() {
        // Each socket is opened and closed at once, just to learn a free port number on loopback.
        override fun before() {
            val lo = InetAddress.getLoopbackAddress()
            Discovery.portaDiscovery = DatagramSocket(0, lo).use { it.localPort }
            GestoreApp.portaTrasferimento = ServerSocket(0, 1, lo).use { it.localPort }
            // FileProvider tiene in una cache statica le radici del filesDir del test precedente
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }
    /**
     * Order 1 makes the activity launch only after the ports and the cache have been prepared.
     */
    @get:Rule(order = 1) val regola = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree for up to 5 s for a node with that text; waitUntil fails the test
     * on timeout.
     */
    private fun attendiTesto(testo: String) =
        regola.waitUntil(5_000) { regola.onAllNodesWithText(testo).fetchSemanticsNodes().isNotEmpty() }

    private fun staging() = File(ctx.cacheDir, "invio_in_corso")

    /** Uri di contenuto per un file dell'app, servito dal FileProvider del manifest. */
    private fun uriDi(nome: String, testo: String) = File(ctx.filesDir, "log/$nome")
        .apply { parentFile!!.mkdirs(); writeText(testo) }
        .let { FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", it) }

    @Test
    fun condivisioneArrivaNellaSelezioneConAvvisoSposta() {
        // Move mode is set so that the "File condiviso" notice checked later is shown.
        Impostazioni.impostaModalitaCopiaSposta(Impostazioni.ModalitaCopiaSposta.SPOSTA)
        val file = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uriDi("foto.txt", "pixel"))
        // A plain text share becomes its own .txt file in staging, counted as a second selected
        // file.
        val testo = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "ciao")
        val strumento = InstrumentationRegistry.getInstrumentation()
        val avvio = regola.activity.intent
        // onNewIntent must run on the UI thread; each delivered share raises the selection count
        // by one.
        regola.runOnUiThread { strumento.callActivityOnNewIntent(regola.activity, file) }
        attendiTesto("File selezionati: 1")
        regola.runOnUiThread { strumento.callActivityOnNewIntent(regola.activity, testo) }
        attendiTesto("File selezionati: 2")
        assertEquals("pixel", File(staging(), "foto.txt").readText())
        // The shared text is the only .txt file other than foto.txt, and it holds "ciao".
        assertEquals(listOf("ciao"), staging().listFiles()!!.filter { it.extension == "txt" && it.name != "foto.txt" }.map { it.readText() })
        regola.onNodeWithText("File condiviso").assertExists()
        // ActivityScenario ritrova la sua activity dall'intent di avvio, che onNewIntent sostituisce
        regola.runOnUiThread { regola.activity.intent = avvio }
    }

    @Test
    fun selezionaFileETogliUnPercorso() {
        regola.onNodeWithText("Seleziona file").performClick()
        val attivita = shadowOf(regola.activity)
        // The click must start an ACTION_OPEN_DOCUMENT request for a result.
        val richiesta = attivita.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, richiesta.intent.action)
        // Due documenti con lo stesso nome da cartelle diverse restano due file distinti.
        val scelti = ClipData.newRawUri("", uriDi("a.txt", "A")).apply {
            addItem(ClipData.Item(uriDi("b.txt", "B"))); addItem(ClipData.Item(uriDi("altra/a.txt", "A2")))
        }
        regola.runOnUiThread {
            attivita.receiveResult(richiesta.intent, Activity.RESULT_OK, Intent().apply { clipData = scelti })
        }
        attendiTesto("File selezionati: 3")
        val copie = { staging().listFiles()!!.map { it.readText() }.toSet() }
        // Three distinct contents show that no copy overwrote another with the same name.
        assertEquals(setOf("A", "B", "A2"), copie())
        regola.onNodeWithText("Svuota").performClick()
        regola.onAllNodesWithText("Togli")[0].performClick()
        attendiTesto("File selezionati: 2")
        // Un invio che finisce con file falliti lascia in staging le copie ancora selezionate.
        StatoInvio.avviaBatch(1, 1, 2)
        // waitForIdle lets the UI observe the batch start before the error and the session end are
        // signalled.
        regola.waitForIdle()
        StatoInvio.segnalaErroreInvio()
        StatoInvio.segnalaFineSessione()
        regola.waitForIdle()
        // After the batch ends with an error, staging must still hold all three copies.
        assertEquals(setOf("A", "B", "A2"), copie())
    }

    @Test
    fun manualePdfCopiatoEApertoViaFileProvider() {
        regola.onNodeWithText("Manuale").performSemanticsAction(SemanticsActions.OnClick)
        regola.onNodeWithText("Apri PDF").performClick()
        // The manual is copied from assets into filesDir/manuale, and its length must match the
        // asset's byte count.
        val copia = File(ctx.filesDir, "manuale/manuale_DortaLinShare.pdf")
        assertEquals(ctx.assets.open("manuale_DortaLinShare.pdf").use { it.readBytes().size }.toLong(), copia.length())
        // Skips other started activities until the ACTION_VIEW one; if none exists, the sequence
        // ends on null and first throws.
        val aperto = generateSequence { shadowOf(regola.activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/pdf", aperto.type)
        // The PDF is opened through the manifest's FileProvider authority for the copied file.
        assertEquals(FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", copia), aperto.data)
    }

    @Test
    fun esciSenzaTrasferimentiTerminaLApp() {
        CodaInviiSospesi.inizializza(ctx)
        regola.onNodeWithText("Esci").performSemanticsAction(SemanticsActions.OnClick)
        // With no transfer pending, exiting must not ask for the "Esci comunque" confirmation.
        regola.onNode(hasText("Esci comunque")).assertDoesNotExist()
        assertEquals(ServizioRicezione::class.java.name, shadowOf(regola.activity.application).nextStoppedService.component!!.className)
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun timeoutInattivitaChiudeLApp() {
        CodaInviiSospesi.inizializza(ctx)
        Impostazioni.impostaTimeoutInattivita(Impostazioni.TimeoutInattivita.TRENTAMINUTI)
        val servizio = Robolectric.buildService(ServizioRicezione::class.java).create()
        val allarmi = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val allarme = allarmi.peekNextScheduledAlarm()!!
        // The alarm is due exactly 30 × 60,000 = 1,800,000 ms after the current elapsedRealtime.
        assertEquals(30 * 60_000L, allarme.triggerAtMs - SystemClock.elapsedRealtime())
        allarmi.fireAlarm(allarme)
        // Firing the alarm only queues work, so the main looper is idled to run it before checking
        // that the process was killed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        servizio.destroy()
    }

    @Test
    fun bootAvviaLaRicezioneSoloSeRichiesto() {
        val app = shadowOf(regola.activity.application)
        // Clears the service start made while the activity was launching, so only starts caused by
        // the boot broadcast are seen.
        app.clearStartedServices()
        Impostazioni.impostaAvvioAutomaticoBoot(false)
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // With boot auto-start off, the broadcast must start no service.
        assertNull(app.nextStartedService)
        Impostazioni.impostaAvvioAutomaticoBoot(true)
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ServizioRicezione::class.java.name, app.nextStartedService.component!!.className)
    }
}
