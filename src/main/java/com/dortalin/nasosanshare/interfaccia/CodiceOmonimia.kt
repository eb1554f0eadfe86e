package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import com.dortalin.nasosanshare.Colori
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

private const val lunghezzaCodiceOmonimia = 6

/**
 * Restituisce il codice corto (ultime 6 cifre dell'id) da mostrare in parentesi accanto al nome di
 * un elemento, solo quando nella lista (nomi, id) esiste almeno un altro elemento con lo STESSO
 * nome (senza distinguere maiuscole e minuscole): serve a distinguere elementi omonimi.
 * Se il nome e' unico restituisce stringa vuota e non si mostra alcun codice.
 */
fun codiceOmonimia(nome: String, id: String, tutti: List<Pair<String, String>>): String {
    // Entries with the same id never count as homonyms, so the element's own entry is skipped even
    // if it appears more than once; names match ignoring case.
    val haOmonimo = tutti.any { (n, idAltro) -> idAltro != id && n.equals(nome, ignoreCase = true) }
    if (!haOmonimo) return ""
    // With a homonym but an empty id, nothing is shown, so "()" never appears.
    if (id.isEmpty()) return ""
    // Ids of six characters or fewer are kept whole; "a1b2c3d4" gives "(b2c3d4)".
    val corto = if (id.length > lunghezzaCodiceOmonimia) id.takeLast(lunghezzaCodiceOmonimia) else id
    return "($corto)"
}

/**
 * Nome del PROPRIETARIO di una rete, da mostrare ACCANTO al nome della rete (cosi' la distinzione
 * tra due reti omonime di proprietari diversi e' immediata, senza dover aprire Info): se sono il
 * proprietario e' il mio nome dispositivo; se sono un partecipante e' il nome del proprietario
 * cosi' come risulta nel catalogo locale. Se il nome e' sconosciuto restituisce stringa vuota.
 */
fun proprietarioRete(rete: Reti.Rete): String {
    if (rete.eProprietario) return Identita.leggiNomeDispositivo()
    // Without a known owner id, no catalog lookup is made.
    val idProprietario = rete.idProprietarioConosciuto ?: return ""
    val nome = RuoloServer.elencoDispositivi(rete.idRete)
        .firstOrNull { it.idDispositivo == idProprietario }?.nomeDispositivo
    // An owner id missing from the local catalog of this network also yields an empty name.
    return nome ?: ""
}

/**
 * Codice mostrato accanto a un nome e cliccabile per aprire un dialog con l'id completo
 * da copiare negli appunti. Con codice vuoto non mostra nulla.
 */
@Composable
fun CodiceCliccabile(codice: String, idCompleto: String, modifier: Modifier = Modifier) {
    // Returning before remember means an empty code composes neither the text nor the dialog
    // state.
    if (codice.isEmpty()) return
    var aperto by remember { mutableStateOf(false) }
    Text(
        text = codice,
        modifier = modifier.clickable { aperto = true },
        color = Colori.accentoInfo
    )
    if (aperto) {
        val appunti = LocalClipboardManager.current
        AlertDialog(
            onDismissRequest = { aperto = false },
            confirmButton = {
                TextButton(onClick = {
                    appunti.setText(AnnotatedString(idCompleto))
                    aperto = false
                }) { Text("Copia") }
            },
            dismissButton = { TextButton(onClick = { aperto = false }) { Text("Chiudi") } },
            title = { Text("Codice") },
            text = { Text(idCompleto) }
        )
    }
}

@Composable
fun DialogCodiceOmonimia(
    codice: String,
    onDismiss: () -> Unit
) {
    // The clipboard manager has to be read here, during composition, because the onClick lambda
    // below is not composable and cannot read it.
    val cm = LocalClipboardManager.current
    // Tapping outside, Chiudi and Copia all call onDismiss, so the caller must stop showing the
    // dialog there or it stays open.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Codice identificativo") },
        text = {
            Text(
                codice,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontFamily = FontFamily.Monospace
                ),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        },
        confirmButton = {
            TextButton(onClick = {
                cm.setText(AnnotatedString(codice))
                onDismiss()
            }) { Text("Copia") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Chiudi") }
        }
    )
}
