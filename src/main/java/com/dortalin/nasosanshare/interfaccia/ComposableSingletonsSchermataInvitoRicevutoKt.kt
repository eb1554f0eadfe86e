package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents and field label shown on the received-invitation screen
internal object ComposableSingletonsSchermataInvitoRicevutoKt {
  internal val lambda226602203: @Composable RowScope.() -> Unit =
      {
          Text("No")
      }

  /**
   * Unlike the button contents, this has no RowScope receiver, so it fits a plain composable slot
   * such as a field label.
   */
  internal val lambda963881124: @Composable () -> Unit =
      {
          Text("Password ingresso")
      }

  internal val lambda1922126268: @Composable RowScope.() -> Unit =
      {
          Text("Esci")
      }
}
