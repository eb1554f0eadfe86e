/*
 * Keeps three button labels for the permissions screens as fixed values, so callers pass the same
 * lambda instance every time instead of building a new one on each recomposition. Each is a
 * RowScope extension, the type Material 3 button content slots take, and draws one Text.
 */
package com.dortalin.nasosanshare.permessi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dortalin.nasosanshare.Colori

internal object ComposableSingletonsPermessiUi {
    internal val lambdaChiudi: @Composable RowScope.() -> Unit = {
        Text("Chiudi", color = Colori.nota, fontSize = 13.sp)
    }

    internal val lambdaApriImpostazioniApp: @Composable RowScope.() -> Unit = {
        Text("Apri Impostazioni App", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val lambdaAbilita: @Composable RowScope.() -> Unit = {
        Text("Abilita", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
