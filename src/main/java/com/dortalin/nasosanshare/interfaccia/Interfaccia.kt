package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Testi della barra principale e del dialogo di conferma dell'uscita
 * con trasferimenti in corso.
 */
internal val esciButtonText: @Composable RowScope.() -> Unit = { Text("Esci") }

internal val questionMarkText: @Composable RowScope.() -> Unit = { Text("?") }

/**
 * No receiver here, so this and the next text fit slots that take a plain composable lambda, such
 * as AlertDialog title and text.
 */
internal val trasferimentiInCorsoTitle: @Composable () -> Unit = { Text("Trasferimenti in corso") }

internal val ciSonoTrasferimentiText: @Composable () -> Unit = {
    Text("Ci sono trasferimenti in corso o in coda. Uscendo verranno interrotti.")
}

/**
 * Button labels keep the RowScope receiver.
 */
internal val esciComunqueButtonText: @Composable RowScope.() -> Unit =
    { Text("Esci comunque") }

internal val visualizzaCodaButtonText: @Composable RowScope.() -> Unit =
    { Text("Visualizza coda") }

internal val annullaButtonText: @Composable RowScope.() -> Unit = { Text("Annulla") }
