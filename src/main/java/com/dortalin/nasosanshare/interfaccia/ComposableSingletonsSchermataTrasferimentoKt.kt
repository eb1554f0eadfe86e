/*
 * Supplies five fixed label composables that each draw one Text inside a RowScope, the receiver
 * type of Material3 button content slots. Each is built once, when the object is first used, so
 * every caller gets the same lambda instance rather than a new one on each composition.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Button labels of SchermataTrasferimento, each kept as one shared composable lambda instance.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsSchermataTrasferimentoKt {
    /**
     * The first argument is a key for the Compose runtime, and false marks the lambda as untracked
     * because its body reads no state; the cast gives back the declared composable type.
     */
    internal val lambdaScegliCartella: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        1823312726,
        false,
        @Composable fun RowScope.() {
            Text("Scegli cartella")
        }
    ) as (@Composable RowScope.() -> Unit)

    internal val lambdaApriElenco: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        201637360,
        false,
        @Composable fun RowScope.() {
            Text("Apri elenco")
        }
    ) as (@Composable RowScope.() -> Unit)

    internal val lambdaPing: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        -1633009368,
        false,
        @Composable fun RowScope.() {
            Text("ping")
        }
    ) as (@Composable RowScope.() -> Unit)

    internal val lambdaInvia: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        -2145656357,
        false,
        @Composable fun RowScope.() {
            Text("Invia")
        }
    ) as (@Composable RowScope.() -> Unit)

    /**
     * Built the same way as the lambdas above; only the label text differs.
     */
    internal val lambdaScegliFile: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        -864683283,
        false,
        @Composable fun RowScope.() {
            Text("Scegli file")
        }
    ) as (@Composable RowScope.() -> Unit)
}
