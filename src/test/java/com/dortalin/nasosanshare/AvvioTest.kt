package com.dortalin.nasosanshare

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.dortalin.nasosanshare.discovery.Discovery
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start: launches the real MainActivity under Robolectric (the Android host here), hands the
 * services it starts to Android's part (Robolectric only records them), prints the texts of the
 * main screen, saves a PNG of it and keeps the app running for -Davvio.secondi seconds (0 in the
 * test run), printing the screen and the devices that discovery finds as they change. As a test
 * it checks that the main screen shows its tabs and the active-network line.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class AvvioTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    private val servizi = HashMap<String, ServiceController<*>>()
    private var avvii = 0

    /** What Android does with startService / startForegroundService: create once, then deliver each intent. */
    private fun consegnaServizi() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intento = app.nextStartedService ?: break
            val classe = intento.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controllore = servizi.getOrPut(classe) {
                Robolectric.buildService(Class.forName(classe) as Class<android.app.Service>, intento).create()
            }
            controllore.withIntent(intento).startCommand(0, ++avvii)
        }
    }

    @After
    fun ferma() = servizi.values.forEach { it.destroy() }

    private fun testiSchermo(): List<String> =
        regola.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun avvio() {
        consegnaServizi()
        regola.waitForIdle()
        println("Schermo principale:\n  " + testiSchermo().joinToString("\n  "))
        val vista = regola.activity.window.decorView
        val immagine = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(immagine))
        val png = File(System.getProperty("avvio.png") ?: "target/schermo.png")
        FileOutputStream(png).use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG dello schermo: ${png.absolutePath}")
        for (scheda in listOf("Trasferisci", "Reti", "Impostazioni")) regola.onNodeWithText(scheda).assertExists()
        regola.onNodeWithText("Rete: ", substring = true).assertExists()

        val fine = System.currentTimeMillis() + 1000L * (System.getProperty("avvio.secondi")?.toLongOrNull() ?: 0L)
        var ultimi = emptyList<String>()
        while (System.currentTimeMillis() < fine) {
            Thread.sleep(1000)
            consegnaServizi()
            regola.mainClock.advanceTimeBy(1000)
            // Besides the screen (which lists devices only within an active network), what discovery has found.
            val testi = testiSchermo() + ("Dispositivi trovati: " + Discovery.elencoTrovati()
                .joinToString { "${it.nomeDispositivo} (${it.indirizzoIp}:${it.porta})" })
            if (testi != ultimi) println("Schermo:\n  " + testi.joinToString("\n  "))
            ultimi = testi
        }
    }
}
