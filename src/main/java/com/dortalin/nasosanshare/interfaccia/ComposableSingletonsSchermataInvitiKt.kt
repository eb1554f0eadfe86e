/*
 * Keeps two button labels as shared composable lambdas; each is built once, on first access to the
 * object, and reused on every reference.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents shown on the invitations screen
internal object ComposableSingletonsSchermataInvitiKt {
  internal val lambdaChiudi: @Composable RowScope.() -> Unit =
      {
          Text("Chiudi")
      }

  internal val lambdaRinnovaRichiesta: @Composable RowScope.() -> Unit =
      {
          Text("Rinnova richiesta")
      }
}
