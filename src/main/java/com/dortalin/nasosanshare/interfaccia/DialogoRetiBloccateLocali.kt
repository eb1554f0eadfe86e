package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Testi del dialogo di gestione delle reti locali bloccate: titolo e
 * contenuto dei pulsanti.
 */
internal val retiBloccateTitle: @Composable () -> Unit = { Text("Reti bloccate") }

/**
 * The RowScope receiver matches the content slot of Material3 buttons, unlike the title above,
 * which takes none.
 */
internal val bloccaReteButtonText: @Composable RowScope.() -> Unit =
    { Text("Blocca rete...") }

internal val chiudiButtonText: @Composable RowScope.() -> Unit = { Text("Chiudi") }

internal val sbloccaButtonText: @Composable RowScope.() -> Unit = { Text("Sblocca") }
