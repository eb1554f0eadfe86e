package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign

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
