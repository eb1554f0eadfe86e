/*
 * Hosts the Compose main screen and turns incoming share intents into local file paths for it. On
 * create it initializes app-wide state, asks for the notification permission, pings the receive
 * service and handles the launching intent. Later intents arrive through onNewIntent and take the
 * same path. Streams are copied, or shared text is written to a file, on a background thread. The
 * resulting path list is then stored in Compose state on the UI thread, so the screen recomposes
 * with it. Interaction and resume also ping the service, throttled by a timestamp that those calls
 * share.
 */
package com.dortalin.nasosanshare

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.dortalin.nasosanshare.interfaccia.SchermataPrincipale
import com.dortalin.nasosanshare.interfaccia.SelettoreFile
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {

    // Segnala al servizio che l'app è in uso, al massimo una volta per
    // intervallo minimo salvo quando il segnale è forzato
    private var ultimoSegnaleAttivitaMillis = 0L

    /**
     * Compose state read inside setContent, so assigning it on the UI thread recomposes the
     * screen. It is an empty list whenever the current intent is not a share.
     */
    private var percorsiCondivisiInIngresso by mutableStateOf<List<String>>(emptyList())

    /**
     * Registered as a field because the result API needs registration before the activity starts.
     * The grant result is ignored.
     */
    private val richiediPermessoNotifiche = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    /**
     * Gap required between unforced pings. For example, an interaction 10 s after the last ping
     * sends nothing, while one 30 s or more after it sends.
     */
    private val intervalloMinimoSegnaleMillis = 30_000L
    private val nomeAppFileTestoCondiviso = "RossanoShare"

    private fun segnalaAttivitaAlServizio(forza: Boolean = false) {
        val ora = System.currentTimeMillis()
        if (forza || ora - ultimoSegnaleAttivitaMillis >= intervalloMinimoSegnaleMillis) {
            // The timestamp is updated before the start attempt, so a start that throws still
            // counts toward the throttle.
            ultimoSegnaleAttivitaMillis = ora
            try {
                // Any exception from starting the service is swallowed, so a failed ping never
                // ends the activity.
                ContextCompat.startForegroundService(
                    this,
                    Intent(this, ServizioRicezione::class.java)
                        .setAction(ServizioRicezione.azioneAttivitaUtente)
                )
            } catch (_: Exception) { }
        }
    }

    /**
     * Runs on every touch or key event, which is why this ping stays unforced and throttled.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        segnalaAttivitaAlServizio()
    }

    override fun onResume() {
        super.onResume()
        // Forced, so returning to the app always pings, whatever the time of the last ping.
        segnalaAttivitaAlServizio(forza = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val versione = GestoreApp.leggiVersioneApp(this)
        val nomeStampabile = GestoreApp.nomeAppVisualizzato(GestoreApp.leggiNomeApp(this))

        GestoreApp.inizializzaTutto(applicationContext, versione)

        // Launched on every onCreate, including recreations.
        richiediPermessoNotifiche.launch(Manifest.permission.POST_NOTIFICATIONS)
        segnalaAttivitaAlServizio(forza = true)
        elaboraIntentCondivisione(intent)

        setContent {
            // Reassigned from the activity field on each recomposition. Reading that field
            // subscribes this scope, so a new share list flows down to the screen.
            var ultimiPercorsiCondivisi by remember { mutableStateOf(percorsiCondivisiInIngresso) }
            ultimiPercorsiCondivisi = percorsiCondivisiInIngresso

            MaterialTheme(colorScheme = Colori.temaScuro) {
                Surface {
                    SchermataPrincipale(
                        versioneApp = versione,
                        nomeApp = nomeStampabile,
                        percorsiCondivisiInIngresso = ultimiPercorsiCondivisi,
                        sessioneInAttesaConferma = StatoRicezione.sessioneInAttesa,
                        nomeMittenteInAttesa = StatoRicezione.nomeMittenteInAttesa,
                        idReteInAttesa = StatoRicezione.idReteInAttesa,
                        alConclusaConferma = { StatoRicezione.concludi() },
                        alSessioniInvioPronte = { sessioni ->
                            GestoreInvio.inviaSessioni(sessioni, Reti.leggiIdReteAttiva() ?: "")
                        }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later reads of intent return it rather than the launching
        // one.
        setIntent(intent)
        elaboraIntentCondivisione(intent)
    }

    // La copia dei contenuti condivisi avviene su un thread separato,
    // il risultato torna sul thread principale
    private fun elaboraIntentCondivisione(intent: Intent) {
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) {
            // Clears the list, so a previous share is not offered again for a non-share intent.
            percorsiCondivisiInIngresso = emptyList()
            return
        }

        Toast.makeText(this, "Preparazione file condivisi in corso...", Toast.LENGTH_SHORT).show()

        // Daemon thread, so a long copy never keeps the process alive on its own.
        Thread {
            val percorsi = percorsiCondivisiDaIntent(intent)
            runOnUiThread {
                percorsiCondivisiInIngresso = percorsi
            }
        }.apply { isDaemon = true }.start()
    }

    private fun percorsiCondivisiDaIntent(intent: Intent): List<String> {
        when (intent.action) {
            Intent.ACTION_SEND -> {
                val uri = intent.getParcelableExtra(
                    Intent.EXTRA_STREAM,
                    Uri::class.java
                )

                if (uri != null) {
                    // Null when the copy fails, which turns into an empty list.
                    val percorso = SelettoreFile.copiaDocumentoSingolo(this, uri, false)
                    // Segna il file come proveniente da un'app esterna
                    percorso?.let { Trasferimento.registraOrigineCondivisaEsterna(it) }
                    return listOfNotNull(percorso)
                }

                // Senza stream il testo condiviso diventa un file .html o .txt
                return percorsiTestoCondiviso(intent)
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                // A missing extra yields no paths. Failed copies are dropped, so the result can be
                // shorter than the URI list.
                val uris = intent.getParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    Uri::class.java
                ) ?: return emptyList()

                return uris.mapNotNull { uri ->
                    val percorso = SelettoreFile.copiaDocumentoSingolo(this, uri, false)
                    // Segna il file come proveniente da un'app esterna
                    percorso?.let { Trasferimento.registraOrigineCondivisaEsterna(it) }
                    percorso
                }
            }
        }
        return emptyList()
    }

    private fun nomeFileTestoCondiviso(): String {
        // Locale.US keeps the digits ASCII on any device locale. Resolution is one second, so two
        // texts shared within the same second get the same base name.
        val formato = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        return "${nomeAppFileTestoCondiviso}_${formato.format(Date())}"
    }

    // Preferisce il testo HTML, altrimenti il testo semplice; nessun file
    // se entrambi sono assenti o vuoti
    private fun percorsiTestoCondiviso(intent: Intent): List<String> {
        val testoHtml = intent.getStringExtra(Intent.EXTRA_HTML_TEXT)
        // Read as a CharSequence because EXTRA_TEXT may carry styled text. It is flattened to a
        // plain string here.
        val testoPlain = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        val nomeBase = nomeFileTestoCondiviso()

        val percorso = when {
            // isNullOrBlank treats whitespace-only HTML as absent, so plain text is used instead.
            !testoHtml.isNullOrBlank() ->
                SelettoreFile.creaFileTestoInStaging(this, nomeBase, "html", testoHtml)
            !testoPlain.isNullOrBlank() ->
                SelettoreFile.creaFileTestoInStaging(this, nomeBase, "txt", testoPlain)
            else -> null
        }
        return listOfNotNull(percorso)
    }

}
