/*
 * Keeps one shared instance of each Compose label lambda for the send-queue dialogs, each drawing
 * a single fixed Text.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambda Compose compatte dei dialoghi coda invii.
 */
@Suppress("FunctionName")
internal object ComposableSingletonsDialogoCodaInvii
{
	val lambdaInviiInCoda: @Composable () -> Unit = {
		Text("Invii in coda")
	}
	
	// The RowScope receiver lets this lambda fill a slot typed as Row content, such as a Material3
	// button's content.
	val lambdaChiudi: @Composable RowScope.() -> Unit = {
		Text("Chiudi")
	}
	
	val lambdaRitentaOra: @Composable RowScope.() -> Unit = {
		Text("Ritenta ora")
	}
	val lambdaRimuovi: @Composable RowScope.() -> Unit = {
		Text("Rimuovi")
	}
}
