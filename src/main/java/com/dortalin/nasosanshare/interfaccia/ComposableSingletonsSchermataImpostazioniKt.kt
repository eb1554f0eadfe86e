/*
 * Holds fixed Italian text labels as composable lambdas in a singleton object, so each val is
 * created once and every reference reuses the same lambda instance.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents shown on the settings screen
internal object ComposableSingletonsSchermataImpostazioniKt {
  /**
   * The RowScope receiver matches the content slot type that Material3 buttons take.
   */
  internal val lambdaCambia: @Composable RowScope.() -> Unit =
      {
          Text("Cambia")
      }

  internal val lambdaApri: @Composable RowScope.() -> Unit =
      {
          Text("Apri")
      }

  internal val lambdaUsaDownload: @Composable RowScope.() -> Unit =
      {
          Text("Usa Download")
      }

  internal val lambdaVediCronologia: @Composable RowScope.() -> Unit =
      {
          Text("Vedi cronologia...")
      }
}
