/*
 * Holds three labels as shared composable lambdas, two with a RowScope receiver for button content
 * and one without.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents and field label shown on the received-invitation screen
internal object ComposableSingletonsSchermataInvitoRicevutoKt {
  internal val lambdaNo: @Composable RowScope.() -> Unit =
      {
          Text("No")
      }

  /**
   * Without a RowScope receiver, this lambda fits plain composable slots such as a text field
   * label.
   */
  internal val lambdaPasswordIngresso: @Composable () -> Unit =
      {
          Text("Password ingresso")
      }

  internal val lambdaEsci: @Composable RowScope.() -> Unit =
      {
          Text("Esci")
      }
}
