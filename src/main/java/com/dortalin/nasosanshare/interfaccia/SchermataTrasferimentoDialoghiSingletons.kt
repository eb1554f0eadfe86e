/*
 * Holds composable lambdas for the transfer screen's dialogs: button labels, titles and body text,
 * each created once as a property of the object. The labels have a RowScope receiver, which
 * matches the content slot of Material3 buttons, as confermaButton shows by passing
 * chiudiTextButtonLabel to TextButton. Most show fixed Italian text. Only the pause label depends
 * on state, and only confermaButton acts when tapped.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dortalin.nasosanshare.trasferimento.StatoControlli
import com.dortalin.nasosanshare.trasferimento.StatoInvio

internal object SchermataTrasferimentoDialoghiSingletons {

/**
 * The text is chosen each time this composes: when StatoControlli.inPausa is true it reads
 * "Riprendi", otherwise "Pausa".
 */
val pausaRiprendiLabel: @Composable RowScope.() -> Unit = {
    Text(if (StatoControlli.inPausa) "Riprendi" else "Pausa")
}

val interrompiLabel: @Composable RowScope.() -> Unit = { Text("Interrompi") }

val okButtonLabelFirst: @Composable RowScope.() -> Unit = { Text("Ok") }

val fileCondivisoTitle: @Composable () -> Unit = { Text("File condiviso") }

val fileCondivisoInfoText: @Composable () -> Unit = {
    Text("File condiviso da un'altra app: Android non consente lo spostamento (accesso in sola lettura), quindi verra' effettuata una copia. L'originale resta nell'app di origine.")
}

/**
 * This has the same text as okButtonLabelFirst but is a separate lambda.
 */
val okButtonLabelSecond: @Composable RowScope.() -> Unit = { Text("Ok") }

val invitoTitle: @Composable () -> Unit = { Text("Invito") }

val chiudiButtonLabel: @Composable RowScope.() -> Unit = { Text("Chiudi") }

val fileESelezionatiTitle: @Composable () -> Unit = { Text("File e cartelle selezionati") }

val togliButtonLabel: @Composable RowScope.() -> Unit = { Text("Togli") }

val chiudiTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Chiudi") }

// Closing the failure dialog acknowledges the send outcome
val confermaButton: @Composable () -> Unit = {
    TextButton(onClick = { StatoInvio.confermaEsitoLetto() }, content = chiudiTextButtonLabel)
}

val invioNonRiuscitoTitle: @Composable () -> Unit = { Text("Invio non riuscito") }

} // object SchermataTrasferimentoDialoghiSingletons
