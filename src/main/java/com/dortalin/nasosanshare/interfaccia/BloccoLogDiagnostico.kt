/*
 * Shows the version panel at the foot of the settings and turns a five-second press on it into the
 * control for the diagnostic log. A press starts a timer coroutine. When the timer fires,
 * gestisciPressioneLunga does one of three things: it switches the log on, switches it off when no
 * log file exists, or opens FinestraSalvataggioLog. The dialog either copies the log file into a
 * chosen folder, whose tree URI is kept in Impostazioni for later saves, or hands the file to
 * another app through a share intent. It then reports through alConcluso whether the log should
 * stop. The on/off state lives both in Impostazioni and in the file-level cache, and
 * impostaStatoLogCache keeps the two equal.
 */
package com.dortalin.nasosanshare.interfaccia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.dortalin.nasosanshare.Colori
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * MIME type used both for the share intent and for the file created in the chosen folder.
 */
private const val mimeTypeLog = "application/json"

/**
 * Fixed name of the copy written into the folder; each save replaces any earlier file with this
 * name.
 */
private const val nomeFileCondivisione = "log_nasosanshareandroid.json"

/**
 * In-memory copy of the log setting. It stays null until the first read, then mirrors every write
 * made through impostaStatoLogCache.
 */
private var statoLogCache: Boolean? = null

/**
 * Reads Impostazioni only while the cache is null; later calls return the cached value until
 * something assigns statoLogCache again.
 */
private fun leggiStatoLogCache(): Boolean {
    return statoLogCache ?: Impostazioni.eLogTecnicoAttivo().also { statoLogCache = it }
}

/**
 * Every on/off switch in this file goes through here, so the cache and the stored setting change
 * together.
 */
private fun impostaStatoLogCache(valore: Boolean) {
    statoLogCache = valore
    Impostazioni.impostaLogTecnicoAttivo(valore)
}

/** Riquadro informazioni log: versione e pressione prolungata per attivare il log o salvarlo. */
@Composable
fun BloccoInfoLog(versioneApp: String, mostraIndicatoreScorrimento: Boolean) {
    // The five-second timer runs in this scope, so it is tied to this composable rather than to
    // the gesture handler.
    val ambitoCoroutine = rememberCoroutineScope()
    // The first value comes from the cache; the effect below then corrects it from the stored
    // setting.
    val logAttivo = remember { mutableStateOf(leggiStatoLogCache()) }
    val finestraSalvataggioAperta = remember { mutableStateOf(false) }

    // Runs once when the panel enters the composition and reloads the stored setting into both the
    // shown state and the cache, replacing a stale cached value.
    LaunchedEffect(Unit) {
        logAttivo.value = Impostazioni.eLogTecnicoAttivo()
        statoLogCache = logAttivo.value
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom)),
    ) {
        // Optional hint pointing up to the settings above the panel.
        if (mostraIndicatoreScorrimento) {
            Text(
                text = "▲  altre impostazioni",
                color = Colori.testoPrincipale,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp),
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Colori.pannello, RoundedCornerShape(6.dp))
                .border(
                    1.dp,
                    if (logAttivo.value) Colori.warning else Colori.separatore,
                    RoundedCornerShape(6.dp),
                )
                .pointerInput(Unit) {
                    // Each loop iteration handles one touch. Pressing starts a 5000 ms job, and
                    // release or cancellation cancels it. Released after 3 s, the job is cancelled
                    // before gestisciPressioneLunga runs. Held for 6 s, it runs once, and the
                    // later cancel does nothing to the finished job. requireUnconsumed = false
                    // lets presses already consumed elsewhere still start the timer.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        val avvioConteggio = ambitoCoroutine.launch {
                            delay(5000)
                            gestisciPressioneLunga(logAttivo, finestraSalvataggioAperta)
                        }
                        waitForUpOrCancellation()
                        avvioConteggio.cancel()
                    }
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                text = "v$versioneApp · Analyst: Autore Demo | Dev: Claude AI · CC BY 4.0 - sito-demo.example",
                color = Colori.nota,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // The dialog exists only while this flag is true. Both callbacks clear the flag, and
    // alConcluso(true) also switches the log off.
    if (finestraSalvataggioAperta.value) {
        FinestraSalvataggioLog(
            onDismiss = { finestraSalvataggioAperta.value = false },
            alConcluso = { fermaLog ->
                finestraSalvataggioAperta.value = false
                if (fermaLog) {
                    impostaStatoLogCache(false)
                    logAttivo.value = false
                }
            },
        )
    }
}

/**
 * Each long press has one of three outcomes. Log off: switch it on. Log on with no file: switch it
 * off, since there is nothing to save. Log on with a file: open the save dialog.
 */
private fun gestisciPressioneLunga(
    logAttivo: MutableState<Boolean>,
    finestraSalvataggioAperta: MutableState<Boolean>,
) {
    if (!logAttivo.value) {
        impostaStatoLogCache(true)
        logAttivo.value = true
        // Records the activation as an event once the log is already on.
        LogDiagnostico.registraEvento("Impostazioni", "AttivazioneLogDiagnostico", LogDiagnostico.Esito.OK, "Log attivato da pressione prolungata")
        return
    }
    if (!LogDiagnostico.fileLogEsiste()) {
        impostaStatoLogCache(false)
        logAttivo.value = false
        return
    }
    finestraSalvataggioAperta.value = true
}

/** Finestra di scelta salvataggio/condivisione del log, con opzione di mantenere o disattivare il log. */
@Composable
fun FinestraSalvataggioLog(
    onDismiss: () -> Unit,
    alConcluso: (fermaLog: Boolean) -> Unit,
) {
    val context = LocalContext.current
    // Holds the user's choice in the dialog, not the log state itself; it defaults to keeping the
    // log on and is passed on as fermaLog = !value.
    val logAttivo = remember { mutableStateOf(true) }

    // The folder picker runs only when no folder is stored; the save continues in this result
    // callback.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri == null) {
            onDismiss()
            return@rememberLauncherForActivityResult
        }
        // The persistable grant lets the stored URI work in later sessions without showing the
        // picker again.
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        Impostazioni.impostaCartellaLogSalvata(uri.toString())
        // appenaSelezionata = true means a failure here keeps the folder just stored and shows no
        // toast.
        eseguiSalvataggioInCartella(context, uri, appenaSelezionata = true, fermaLog = !logAttivo.value, alConcluso = alConcluso)
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(8.dp), color = Colori.pannello) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "Salvataggio log",
                    color = Colori.testoPrincipale,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "File di log presente. Cosa vuoi fare?",
                    color = Colori.testoPrincipale,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The selected choice is drawn as a filled Button and the other as outlined;
                    // each button only sets the flag.
                    if (logAttivo.value) {
                        Button(
                            onClick = { logAttivo.value = true },
                            modifier = Modifier.weight(1f),
                        ) { Text("Tieni attivo") }
                    } else {
                        OutlinedButton(
                            onClick = { logAttivo.value = true },
                            modifier = Modifier.weight(1f),
                        ) { Text("Tieni attivo") }
                    }
                    if (!logAttivo.value) {
                        Button(
                            onClick = { logAttivo.value = false },
                            modifier = Modifier.weight(1f),
                        ) { Text("Disattiva log") }
                    } else {
                        OutlinedButton(
                            onClick = { logAttivo.value = false },
                            modifier = Modifier.weight(1f),
                        ) { Text("Disattiva log") }
                    }
                }
                // Describes what the current choice will do after saving or sharing.
                Text(
                    text = if (logAttivo.value) {
                        "Il log resta attivo, il file riparte da zero dal prossimo evento."
                    } else {
                        "Il log verra' disattivato dopo l'azione scelta."
                    },
                    color = Colori.nota,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
                )

                Button(
                    onClick = { salvaSuCartella(context, alConcluso, launcher, logAttivo) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Colori.bottonePrimario),
                ) { Text("Salva su Cartella") }
                Button(
                    onClick = { condividi(context, alConcluso, onDismiss, logAttivo) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Colori.accentoInfo),
                ) { Text("Condividi") }
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Colori.bottoneNeutro),
                ) { Text("Annulla") }
            }
        }
    }
}

/**
 * A stored folder is used directly; otherwise the picker opens and the launcher callback carries
 * out the save.
 */
private fun salvaSuCartella(
    context: Context,
    alConcluso: (Boolean) -> Unit,
    launcher: ManagedActivityResultLauncher<Uri?, Uri?>,
    logAttivo: MutableState<Boolean>,
) {
    val uriSalvato = Impostazioni.leggiCartellaLogSalvata()
    if (uriSalvato != null) {
        eseguiSalvataggioInCartella(context, Uri.parse(uriSalvato), appenaSelezionata = false, fermaLog = !logAttivo.value, alConcluso = alConcluso)
    } else {
        // Null means no starting location is suggested to the picker.
        launcher.launch(null)
    }
}

/**
 * Unlike the folder save, this does not empty the log file. alConcluso runs as soon as the chooser
 * starts, not when the receiving app finishes.
 */
private fun condividi(
    context: Context,
    alConcluso: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    logAttivo: MutableState<Boolean>,
) {
    try {
        val logFile = LogDiagnostico.ottieniFileLog()
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider"; getUriForFile throws for files outside its configured paths, and the
        // catch below handles that.
        val logUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", logFile)
        val shareLogIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeTypeLog
            putExtra(Intent.EXTRA_STREAM, logUri)
            // Without this grant the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareLogIntent, "Condividi log"))
        alConcluso(!logAttivo.value)
    } catch (e: Exception) {
        // On failure the error is recorded and the dialog closes, leaving the log state unchanged.
        LogDiagnostico.registraEvento("Impostazioni", "CondivisioneLog", LogDiagnostico.Esito.ERRORE, e.message ?: "errore condivisione")
        onDismiss()
    }
}

/**
 * Copies the log into the folder, empties the log file and then reports fermaLog. Any exception is
 * reported as alConcluso(false) instead.
 */
private fun eseguiSalvataggioInCartella(
    contesto: Context,
    uriCartella: Uri,
    appenaSelezionata: Boolean,
    fermaLog: Boolean,
    alConcluso: (Boolean) -> Unit,
) {
    try {
        val cartella = DocumentFile.fromTreeUri(contesto, uriCartella)
            ?: throw Exception("cartella non accessibile")
        val fileOrigine = LogDiagnostico.ottieniFileLog()
        // Removes any earlier copy first, so the folder ends up with a single file under the fixed
        // name.
        cartella.findFile(nomeFileCondivisione)?.delete()
        val fileDestinazione = cartella.createFile(mimeTypeLog, nomeFileCondivisione)
            ?: throw Exception("creazione file fallita")
        contesto.contentResolver.openOutputStream(fileDestinazione.uri)?.use { output ->
            fileOrigine.inputStream().use { input -> input.copyTo(output) }
        }
        // The log is emptied only after the copy, so an exception during copying leaves its
        // contents in place.
        LogDiagnostico.svuotaFileLog()
        alConcluso(fermaLog)
    } catch (e: Exception) {
        LogDiagnostico.registraEvento("Impostazioni", "SalvataggioLogSuCartella", LogDiagnostico.Esito.ERRORE, e.message ?: "errore salvataggio")
        // Only a stored folder is forgotten, so the next "Salva su Cartella" opens the picker.
        // Example: access to the saved folder has been revoked, the save throws, the setting is
        // cleared and the toast asks the user to pick the folder again.
        if (!appenaSelezionata) {
            Impostazioni.impostaCartellaLogSalvata(null)
            Toast.makeText(
                contesto,
                "Cartella di salvataggio log non piu' accessibile: riapri il menu e riseleziona la cartella.",
                Toast.LENGTH_LONG,
            ).show()
        }
        // Reports false whatever the user chose, so a failed save never turns the log off.
        alConcluso(false)
    }
}
