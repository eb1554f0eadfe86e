package com.dortalin.nasosanshare.permessi

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dortalin.nasosanshare.Colori

/*
    PermessiUi.kt
    Semaforo dei permessi che l'app usa (quelli del manifest): banner in testa alla schermata
    principale e righe nel gruppo "Permessi" delle impostazioni.
 */

/**
 * Elenco dei permessi mostrati, nell'ordine delle righe. Solo quelli che l'utente puo' negare:
 * gli altri del manifest (rete, servizio in primo piano, boot) sono concessi all'installazione.
 */
internal val vociPermessi = listOf(
    VocePermesso(
        id = "notifiche",
        etichetta = "Notifiche",
        nota = "File in arrivo, esito degli invii e servizio di ricezione attivo.",
        // areNotificationsEnabled copre sia POST_NOTIFICATIONS (Android 13+) sia il blocco manuale
        verifica = { ctx ->
            if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) StatoPermesso.VERDE
            else StatoPermesso.ROSSO
        },
        azione = { ctx ->
            ctx.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        },
    ),
)

/**
 * Stato di ogni permesso, ricalcolato a ogni ritorno in primo piano (l'utente puo' averlo cambiato
 * dalle impostazioni di sistema).
 */
@Composable
fun utilizzaStatiPermessi(): List<Pair<VocePermesso, StatoPermesso>> {
    val contesto = LocalContext.current
    val proprietario = LocalLifecycleOwner.current
    var stati by remember { mutableStateOf(vociPermessi.map { it to it.verifica(contesto) }) }
    DisposableEffect(proprietario) {
        val osservatore = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) stati = vociPermessi.map { it to it.verifica(contesto) }
        }
        proprietario.lifecycle.addObserver(osservatore)
        onDispose { proprietario.lifecycle.removeObserver(osservatore) }
    }
    return stati
}

private fun colore(stato: StatoPermesso): Color = when (stato) {
    StatoPermesso.VERDE -> Colori.ok
    StatoPermesso.GIALLO -> Colori.warning
    StatoPermesso.ROSSO -> Colori.errore
}

/**
 * Banner mostrato solo se almeno un permesso non e' verde; "Chiudi" lo nasconde fino alla
 * prossima apertura, l'altro bottone porta al gruppo Permessi delle impostazioni.
 */
@Composable
fun AvvisoPermessi(
    permessi: List<Pair<VocePermesso, StatoPermesso>>,
    alModificaPermesso: () -> Unit,
) {
    var chiuso by remember { mutableStateOf(false) }
    val mancanti = permessi.filter { it.second != StatoPermesso.VERDE }
    if (chiuso || mancanti.isEmpty()) return
    // il colore del banner segue il permesso messo peggio (ROSSO ha l'ordinale piu' alto)
    val peggiore = mancanti.maxOf { it.second }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Colori.pannello)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(
            "Permessi mancanti: " + mancanti.joinToString(", ") { it.first.etichetta },
            color = colore(peggiore), fontSize = 13.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = alModificaPermesso, content = ComposableSingletonsPermessiUi.lambdaApriImpostazioniApp)
            TextButton(onClick = { chiuso = true }, content = ComposableSingletonsPermessiUi.lambdaChiudi)
        }
    }
}

/** Righe del gruppo "Permessi": semaforo, nome, nota e "Abilita" dove esiste un'azione. */
@Composable
fun RighePermessiInGruppo(stati: List<Pair<VocePermesso, StatoPermesso>>) {
    val contesto = LocalContext.current
    stati.forEach { (voce, stato) ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(Modifier.size(12.dp).background(colore(stato), CircleShape))
            Column(modifier = Modifier.weight(1f)) {
                Text(voce.etichetta)
                Text(voce.nota, color = Colori.nota, fontSize = 11.sp)
            }
            val azione = voce.azione
            if (azione != null && stato != StatoPermesso.VERDE) {
                OutlinedButton(onClick = { azione(contesto) }, content = ComposableSingletonsPermessiUi.lambdaAbilita)
            }
        }
        HorizontalDivider()
    }
}
