/*
 * Keeps one shared instance of each Compose label lambda for the history dialogs, each drawing a
 * single fixed Text.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambda Compose compatte del dialogo cronologia.
 */
@Suppress("FunctionName")
internal object ComposableSingletonsDialogoCronologia
{
	// The RowScope receivers fit Row content slots, while the receiverless lambdas fit plain
	// composable slots.
	val lambdaSvuota: @Composable RowScope.() -> Unit = {
		Text("Svuota")
	}
	val lambdaChiudi: @Composable RowScope.() -> Unit = {
		Text("Chiudi")
	}
	val lambdaTitoloCronologia: @Composable () -> Unit = {
		Text("Cronologia trasferimenti")
	}
	val lambdaElimina: @Composable RowScope.() -> Unit = {
		Text("Elimina")
	}
	val lambdaAnnulla: @Composable RowScope.() -> Unit = {
		Text("Annulla")
	}
	// Shows the same text as the earlier title lambda but is a separate object, so the two can be
	// changed independently.
	val lambdaTitoloCronologiaDialogo: @Composable () -> Unit = {
		Text("Cronologia trasferimenti")
	}
	// Draws the confirmation question asking whether to permanently delete the whole transfer
	// history.
	val lambdaConfermaEliminazione: @Composable () -> Unit = {
		Text("Eliminare definitivamente tutta la cronologia dei trasferimenti?")
	}
}
