/*
 * Shows a generic picker dialog with a title, a Chiudi button, and either the testoVuoto message
 * or a scrolling list of rows labelled by etichetta. Tapping a row only calls onScelto. Outside
 * dismissal and Chiudi both call onChiudi, so the caller decides when to hide the dialog.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun <T> DialogoSceltaElenco(
    titolo: String,
    elenco: List<T>,
    testoVuoto: String,
    etichetta: (T) -> String,
    onChiudi: () -> Unit,
    onScelto: (T) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {},
        dismissButton = { OutlinedButton(onClick = onChiudi) { Text("Chiudi") } },
        title = { Text(titolo) },
        text = {
            if (elenco.isEmpty()) {
                Text(testoVuoto)
            } else {
                LazyColumn {
                    // The clickable modifier comes before padding, so the padded space around each
                    // label also counts as part of the tap target.
                    items(elenco) { elemento ->
                        Text(
                            text = etichetta(elemento),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onScelto(elemento) }
                                .padding(vertical = 12.dp, horizontal = 4.dp)
                        )
                    }
                }
            }
        }
    )
}
