package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortalin.nasosanshare.Colori

/**
 * Intestazione della sezione dei dispositivi fuori rete nell'elenco
 * dei dispositivi.
 */
internal val dispositiviFuoriReteTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Dispositivi fuori rete",
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
        color = Colori.testoFuoriRete
    )
}

/**
 * The RowScope receiver lets this fill a Material3 button's content slot; as a top-level val,
 * every use shares one lambda instance.
 */
internal val invitaButtonText: @Composable RowScope.() -> Unit = { Text("Invita") }
