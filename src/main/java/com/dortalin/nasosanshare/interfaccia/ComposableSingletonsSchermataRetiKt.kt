package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The unchecked casts below are needed because composableLambdaInstance returns a
 * ComposableLambda, which is then exposed under the plain function type its slot expects. This
 * suppression covers all of them.
 */
// Named without "$" so its JVM class differs from the one the Compose compiler makes for SchermataReti.kt.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsSchermataRetiKt {
    /**
     * Each field holds one shared instance. No lambda here captures anything, so every call site
     * can reuse it instead of building a new one on each composition. The Int key must stay unique
     * among these instances. false marks the lambda as untracked, since it reads no changing
     * state.
     */
    internal val lambdaNuovaRete: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1274382715, false,
        @Composable { row: RowScope ->
            // Etichetta del pulsante che crea una nuova rete.
            Text("Nuova rete")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The RowScope receiver matches the content slot of a Material3 button, so this lambda can
     * only be passed where row content is expected.
     */
    internal val lambdaCercaAltreReti: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1595078973, false,
        @Composable { row: RowScope ->
            // Etichetta del pulsante che cerca altre reti.
            Text("Cerca altre reti")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambdaServerManuale: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1993743577, false,
        @Composable { row: RowScope ->
            // Etichetta del pulsante per indicare un server a mano.
            Text("Server manuale")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambdaRetiBloccate: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2048366544, false,
        @Composable { row: RowScope ->
            // Etichetta del pulsante per la gestione delle reti bloccate.
            Text("Reti bloccate...")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    // Contenuto di un elemento di una lista lazy.
    internal val lambdaRetiTrovate: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1528732969, false,
        @Composable { item: LazyItemScope ->
            // Intestazione della sezione delle reti trovate.
            Text(text = "Reti trovate", modifier = Modifier.padding(top = 8.dp))
        },
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambdaDimentica: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2061910395, false,
        @Composable { row: RowScope ->
            // Etichetta dell'azione che dimentica una rete.
            Text("Dimentica")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambdaRinomina: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -370691150, false,
        @Composable { row: RowScope ->
            // Etichetta dell'azione di rinomina di una rete.
            Text("Rinomina")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambdaEntra: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -133845904, false,
        @Composable { row: RowScope ->
            // Etichetta del pulsante per entrare in una rete.
            Text("Entra")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambdaConcludiPrima: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1778641077, false,
        @Composable { row: RowScope ->
            // Etichetta del pulsante che conclude i trasferimenti prima di cambiare rete.
            Text("Concludi prima")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambdaAnnullaECambia: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2068665785, false,
        @Composable { row: RowScope ->
            // Etichetta del pulsante che annulla i trasferimenti e cambia rete subito.
            Text("Annulla e cambia")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * There is no receiver here, plus the Composer and the changed-flags Int. This shape fits
     * slots such as a dialog title or text, not button content.
     */
    internal val lambdaTitoloTrasferimentiInCoda: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -999597367, false,
        @Composable {
            // Titolo della conferma di cambio rete con trasferimenti in coda.
            Text("Trasferimenti in coda")
        },
    ) as Function2<Composer, Int, Unit>

    internal val lambdaTestoInviiInAttesa: Function2<Composer, Int, Unit> = composableLambdaInstance(
        286884938, false,
        @Composable {
            // Spiegazione della conferma di cambio rete con invii in attesa.
            Text("Ci sono invii in attesa sulla rete corrente: potrebbero non essere piu' completabili cambiando rete. Concludere prima o annullarli e cambiare subito?")
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * This has the same text as a later Ok label, but each instance keeps its own key and is a
     * separate group. Merging them would change which group a call site refers to.
     */
    internal val lambdaOkRicercaReti: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1317836875, false,
        @Composable { row: RowScope ->
            // Etichetta del pulsante di conferma.
            Text("Ok")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambdaTitoloRicercaReti: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1543882719, false,
        @Composable {
            // Titolo della ricerca reti.
            Text("Ricerca reti")
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * This Ok label is kept apart from the earlier one for the same reason: its key identifies its
     * own group.
     */
    internal val lambdaOkNessunaReteAttiva: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        332299924, false,
        @Composable { row: RowScope ->
            // Etichetta del pulsante di conferma.
            Text("Ok")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambdaTitoloNessunaReteAttiva: Function2<Composer, Int, Unit> = composableLambdaInstance(
        106254080, false,
        @Composable {
            // Titolo mostrato quando non c'e' una rete attiva.
            Text("Nessuna rete attiva")
        },
    ) as Function2<Composer, Int, Unit>

    internal val lambdaTestoEntrarePrimaInUnaRete: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1332499871, false,
        @Composable {
            // Messaggio mostrato quando si tenta di cercare dispositivi senza una rete attiva.
            Text("Entrare prima in una rete per poter cercare dispositivi su una strada.")
        },
    ) as Function2<Composer, Int, Unit>
}
