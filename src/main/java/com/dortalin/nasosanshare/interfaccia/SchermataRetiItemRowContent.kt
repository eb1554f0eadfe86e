/*
 * Composes one lazy-list row for a saved network. It derives display flags and labels from the
 * network, the active network id and the base copy-or-move mode. It then hands them, with a set of
 * click callbacks, to RigaRete and draws a divider below. Each callback only writes this network
 * into one of the shared MutableState holders, or bumps versioneElenco, so the dialogs or lists
 * that read those holders decide what happens next.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.reti.Reti

private class SchermataRetiItemRowContent(
    private val items: List<Any?>,
    private val idReteAttiva: String,
    private val tuttiRetiVisibili: List<Reti.Rete>,
    private val modalitaBase: Impostazioni.ModalitaCopiaSposta,
    private val reteInAttesaDiCambio: MutableState<Reti.Rete?>,
    private val versioneElenco: MutableState<Int>,
    private val reteInRinomina: MutableState<Reti.Rete?>,
    private val reteInCambioPassword: MutableState<Reti.Rete?>,
    private val reteInBlocchi: MutableState<Reti.Rete?>,
    private val reteInOrigineFile: MutableState<Reti.Rete?>,
    private val reteInEliminazione: MutableState<Reti.Rete?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        index: Int
    ) {
            // Throws ClassCastException if the item at this index is not a Reti.Rete.
            val rete = items[index] as Reti.Rete
            val modalitaRete = Reti.policyOrigineEffettiva(rete.idRete)
            val isAttiva = rete.idRete == idReteAttiva
            val isPredefinita = rete.idRete == Reti.leggiIdRetePredefinita()
            val codiceOmonimia = codiceOmonimia(rete.nome, rete.idRete, tuttiRetiVisibili.map { it.nome to it.idRete })
            val proprietario = proprietarioRete(rete)
            // Only SPOSTA yields Sposta; every other mode is labelled Copia.
            val metodoLabel = if (modalitaRete == Impostazioni.ModalitaCopiaSposta.SPOSTA) "Sposta" else "Copia"
            // Flags networks whose effective origin policy differs from modalitaBase.
            val isDifformeDaDefault = modalitaRete != modalitaBase
            val canManage = rete.eProprietario

            // Keyed on idReteAttiva and rete, so a new lambda is built when either changes; the
            // bump after the write lets readers of versioneElenco refresh.
            val onAttesaScambio = remember(idReteAttiva, rete) {
                {
                    reteInAttesaDiCambio.value = rete
                    versioneElenco.value = versioneElenco.value + 1
                }
            }
            // The new default flag is ignored here; only the counter is bumped.
            val onElenco = remember(rete) {
                { _: Boolean ->
                    versioneElenco.value = versioneElenco.value + 1
                }
            }
            // These callbacks are keyed only on rete and just store it in their holder.
            val onRinomina = remember(rete) { { reteInRinomina.value = rete } }
            val onCambioPassword = remember(rete) { { reteInCambioPassword.value = rete } }
            val onGestisciBlocchi = remember(rete) { { reteInBlocchi.value = rete } }
            val onRipristinoOrigine = remember(rete) { { reteInOrigineFile.value = rete } }
            val onElimina = remember(rete) { { reteInEliminazione.value = rete } }

        // Arguments are positional, so their order must match RigaRete's parameter order; swapping
        // two same-typed Boolean or lambda arguments would still compile.
        RigaRete(
            rete,
            isAttiva,
            isPredefinita,
            canManage,
            codiceOmonimia,
            proprietario,
            metodoLabel,
            isDifformeDaDefault,
            onAttesaScambio,
            onElenco,
            onRinomina,
            onCambioPassword,
            onGestisciBlocchi,
            onRipristinoOrigine,
            onElimina
        )
        HorizontalDivider()
    }
}
