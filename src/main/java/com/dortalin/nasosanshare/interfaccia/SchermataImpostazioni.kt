/*
 * Builds the settings tab in Compose: a scrolling list of setting groups, a footer block below it,
 * and an optional history dialog on top. Each control reads its current value from Impostazioni
 * when composed and writes changes back through an Impostazioni setter, then calls ricarica.
 * ricarica bumps a counter used as a key around the whole column, so every row is rebuilt and
 * reads its value again. Only one collapsible group is open at a time, tracked by a single
 * nullable id. The shared row helpers below give each setting the same layout: title on the left,
 * control on the right, divider underneath.
 */
package com.dortalin.nasosanshare.interfaccia

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortalin.nasosanshare.Colori
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.permessi.RighePermessiInGruppo
import com.dortalin.nasosanshare.permessi.utilizzaStatiPermessi
import com.dortalin.nasosanshare.pubblicazionefile.PubblicazioneFile
import com.dortalin.nasosanshare.reti.Reti

/* ============================================================================
 * SchermataImpostazioni — scheda "Impostazioni".
 *
 * Include: cartella destinazione (SAF), gestione file, notifiche e rete,
 * avvio e chiusura, nome dispositivo, DDNS, failover, cronologia e permessi.
 * ============================================================================ */
@Composable
fun SchermataImpostazioni(
    versioneApp: String,
    apriPermessiTick: Int = 0
) {
    // ---- Contatore che forza la rilettura delle impostazioni ------------
    var contatoreRicarica by remember { mutableStateOf(0) }
    // Nothing else reads contatoreRicarica except the key() call further down, so each increment
    // exists only to change that key and force the subtree under it to be rebuilt.
    fun ricarica() { contatoreRicarica++ }

    // The context is needed for the content resolver in the folder picker callback and for the
    // destination folder label and open calls.
    val ctx = LocalContext.current

    // ---- Stato UI: solo quale gruppo è aperto ---------------------------
    var gruppoAperto by remember { mutableStateOf<String?>(null) }
    // Clicking the group that is already open closes it (null); clicking any other group replaces
    // the open id. For example, with "notifiche" open, toggleGruppo("notifiche") gives null and
    // toggleGruppo("permessi") gives "permessi".
    fun toggleGruppo(identificativo: String) {
        gruppoAperto = if (gruppoAperto == identificativo) null else identificativo
    }

    // Read outside the key block and handed unchanged to RighePermessiInGruppo in the permissions
    // group.
    val statiPermessi = utilizzaStatiPermessi()

    // ---- Dialogo cronologia ---------------------------------------------
    var mostraLog by remember { mutableStateOf(false) }

    // ---- Picker SAF per la cartella di destinazione --------------------
    // Il permesso sull'URI viene reso persistente per sopravvivere al
    // riavvio del processo.
    val treePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri != null) {
            // Runs before the setting is saved, so a folder is stored only after the grant call
            // returns. If the call throws, the next two lines are skipped and the old destination
            // stays.
            ctx.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // The tree URI is stored as its string form. A cancelled picker delivers null, and the
            // setting is left untouched.
            Impostazioni.impostaCartellaDestinazione(uri.toString())
            // Rebuilds the screen so the destination label shows the new folder.
            ricarica()
        }
    }

    // Created outside the key block, so a reload keeps the scroll position. The same state drives
    // the scroll request below and the canScrollForward flag passed to the footer.
    val statoLista = rememberLazyListState()

    // Su richiesta esterna apre il gruppo permessi e scorre in fondo alla lista.
    LaunchedEffect(apriPermessiTick) {
        // The default tick of 0 does nothing on first composition. The effect restarts only when
        // the tick changes, so passing the same positive value again does not open the group a
        // second time.
        if (apriPermessiTick > 0) {
            gruppoAperto = "permessi"
            // The list declares nine items, so index 50 lies past the last one, which is the
            // permissions group.
            statoLista.animateScrollToItem(50)
        }
    }

    // Everything created with remember inside this block is discarded on each reload, for example
    // an open dropdown menu. gruppoAperto, mostraLog and the list state are declared outside it,
    // so they survive.
    key(contatoreRicarica) {
        // The list takes all height left by weight(1f), which keeps BloccoInfoLog pinned under it
        // instead of scrolling away.
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {

            // ---------- Lista gruppi --------------------------------------------
            LazyColumn(
                state = statoLista,
                modifier = Modifier.weight(1f).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {

                // ────────────────────────────────────────────────────────────
                // 0. CARTELLA DESTINAZIONE
                // ────────────────────────────────────────────────────────────
                item {
                    // This group is not collapsible, so the destination controls are always
                    // visible.
                    VoceGruppoSingola("Cartella destinazione") {
                        Column {
                            // The label is recomputed on every composition from the stored
                            // setting, which is why each button that changes the folder calls
                            // ricarica.
                            Text(
                                "Cartella destinazione: " + Impostazioni.etichettaCartellaDestinazione(ctx),
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                            )
                            Row(
                                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Saves the fixed Download marker directly, with no picker and no
                                // URI permission.
                                OutlinedButton(onClick = {
                                    Impostazioni.impostaCartellaDestinazione(PubblicazioneFile.marcatoreCartellaDownloadPubblica)
                                    ricarica()
                                }) { Text("Download") }
                                // Passing null gives the picker no starting location. The result
                                // arrives in the treePicker callback above, which saves the folder
                                // and reloads.
                                OutlinedButton(onClick = { treePicker.launch(null) }) { Text("Scegli") }
                                // Only opens the current folder and changes no setting, so no
                                // reload follows.
                                OutlinedButton(onClick = {
                                    Impostazioni.apriCartellaDestinazione(ctx)
                                }) { Text("Apri") }
                            }
                            HorizontalDivider()
                        }
                    }
                }

                // ────────────────────────────────────────────────────────────
                // 1. GESTIONE FILE
                // ────────────────────────────────────────────────────────────
                item {
                    // Each group's id string appears three times: as identificativo, in the aperto
                    // comparison and in the toggle call. Only the last two decide whether it
                    // opens, because GruppoCollassabile never reads identificativo.
                    GruppoCollassabile(
                        identificativo = "gestionefile",
                        titolo = "Gestione file",
                        aperto = gruppoAperto == "gestionefile",
                        onToggle = { toggleGruppo("gestionefile") }
                    ) {
                        // The options are all entries of the enum, each shown through its
                        // etichetta. The trailing lambda writes the pick and then reloads.
                        RigaDropdown(
                            "File duplicato", Impostazioni.ModalitaDuplicato.entries,
                            Impostazioni.leggiModalitaDuplicato(), { it.etichetta }
                        ) {
                            // The write comes before ricarica so the rebuilt row reads the new
                            // value and not the old one.
                            Impostazioni.impostaModalitaDuplicato(it); ricarica()
                        }
                        RigaDropdown(
                            "Copia o sposta", Impostazioni.ModalitaCopiaSposta.entries,
                            Impostazioni.leggiModalitaCopiaSposta(), { it.etichetta }
                        ) {
                            Impostazioni.impostaModalitaCopiaSposta(it); ricarica()
                        }
                    }
                }

                // ────────────────────────────────────────────────────────────
                // 2. NOTIFICHE E RETE
                // ────────────────────────────────────────────────────────────
                item {
                    GruppoCollassabile(
                        identificativo = "notifiche",
                        titolo = "Notifiche e rete",
                        aperto = gruppoAperto == "notifiche",
                        onToggle = { toggleGruppo("notifiche") }
                    ) {
                        // Same write-then-reload pattern as the file group, repeated for the two
                        // notification settings and the internet sync setting.
                        RigaDropdown(
                            "Notifica arrivo file", Impostazioni.ModalitaNotificaArrivo.entries,
                            Impostazioni.leggiModalitaNotificaArrivo(), { it.etichetta }
                        ) {
                            Impostazioni.impostaModalitaNotificaArrivo(it); ricarica()
                        }
                        RigaDropdown(
                            "Notifica esito: sparisce dopo", Impostazioni.DurataNotificaEsito.entries,
                            Impostazioni.leggiDurataNotificaEsito(), { it.etichetta }
                        ) {
                            Impostazioni.impostaDurataNotificaEsito(it); ricarica()
                        }
                        RigaDropdown(
                            "Sincronizzazione internet", Impostazioni.ModalitaSincronizzazioneInternet.entries,
                            Impostazioni.leggiModalitaSincronizzazioneInternet(), { it.etichetta }
                        ) {
                            Impostazioni.impostaModalitaSincronizzazioneInternet(it); ricarica()
                        }
                        // The switch is controlled: it shows whatever eControlliViaMiglioreAttivi
                        // returns, so it flips visually only after the write and the reload.
                        RigaSwitch(
                            "Cerca automaticamente la via migliore durante l'invio",
                            Impostazioni.eControlliViaMiglioreAttivi()
                        ) {
                            Impostazioni.impostaControlliViaMiglioreAttivi(it); ricarica()
                        }
                        RigaSwitch(
                            "Apri la porta sul router (UPnP) per la raggiungibilita' da internet",
                            Impostazioni.eUpnpAttivo()
                        ) {
                            // Unlike the other rows, this one also calls Reti after writing the
                            // flag. That call therefore runs with the new value already stored,
                            // and the reload comes last.
                            Impostazioni.impostaUpnpAttivo(it)
                            Reti.aggiornaConnettivitaPerReteAttiva()
                            ricarica()
                        }
                        // Shown whenever the group is open, whatever the switch position.
                        Text(
                            "Attenzione: se attivo, chiede al router di aprire una porta verso questo dispositivo, rendendolo raggiungibile dall'esterno. Lascialo spento se non ti serve la ricezione da internet.",
                            color = Colori.testoInput, fontSize = 11.sp,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        )
                    }
                }

                // ────────────────────────────────────────────────────────────
                // 3. AVVIO E CHIUSURA
                // ────────────────────────────────────────────────────────────
                item {
                    GruppoCollassabile(
                        identificativo = "avvioechiusura",
                        titolo = "Avvio e chiusura",
                        aperto = gruppoAperto == "avvioechiusura",
                        onToggle = { toggleGruppo("avvioechiusura") }
                    ) {
                        // The boot and closing settings follow the same write-then-reload pattern
                        // as the rest of the list.
                        RigaSwitch("Avvio automatico al boot", Impostazioni.eAvvioAutomaticoBoot()) {
                            Impostazioni.impostaAvvioAutomaticoBoot(it); ricarica()
                        }
                        RigaDropdown(
                            "Chiusura app", Impostazioni.ComportamentoChiusura.entries,
                            Impostazioni.leggiComportamentoChiusura(), { it.etichetta }
                        ) {
                            Impostazioni.impostaComportamentoChiusura(it); ricarica()
                        }
                        RigaDropdown(
                            "Chiusura automatica per inattivita'", Impostazioni.TimeoutInattivita.entries,
                            Impostazioni.leggiTimeoutInattivita(), { it.etichetta }
                        ) {
                            Impostazioni.impostaTimeoutInattivita(it); ricarica()
                        }
                    }
                }

                // ────────────────────────────────────────────────────────────
                // 4. NOME DISPOSITIVO, DDNS E FAILOVER
                // ────────────────────────────────────────────────────────────
                item { GruppoNomeDispositivo(::ricarica) }
                item {
                    // These two groups are drawn elsewhere. They get the current open id
                    // (GruppoDdns gets null as an empty string), a toggle bound to their own id,
                    // and the reload callback. Toggling them sets gruppoAperto to "ddns" or
                    // "failover", which closes any group drawn here.
                    GruppoDdns(gruppoAperto ?: "", { toggleGruppo("ddns") }, ::ricarica)
                }
                item {
                    GruppoImpostazioniFailover(gruppoAperto, { toggleGruppo("failover") }, ::ricarica)
                }

                // ────────────────────────────────────────────────────────────
                // 5. CRONOLOGIA
                // ────────────────────────────────────────────────────────────
                item {
                    // A fixed section: the history on/off switch and the button that opens the
                    // history dialog.
                    VoceGruppoSingola("Cronologia") {
                        Column {
                            RigaSwitch("Cronologia trasferimenti", Impostazioni.eCronologiaAttiva()) {
                                Impostazioni.impostaCronologiaAttiva(it); ricarica()
                            }
                            // Only sets the flag. The dialog itself is composed outside the key
                            // block, at the end of the function.
                            OutlinedButton(
                                onClick = { mostraLog = true },
                                modifier = Modifier.padding(top = 4.dp)
                            ) { Text("Apri cronologia") }
                        }
                    }
                }

                // ────────────────────────────────────────────────────────────
                // 6. PERMESSI
                // ────────────────────────────────────────────────────────────
                item {
                    GruppoCollassabile(
                        identificativo = "permessi",
                        titolo = "Permessi",
                        aperto = gruppoAperto == "permessi",
                        onToggle = { toggleGruppo("permessi") }
                    ) {
                        // Receives the permission states read once at the top of the function.
                        RighePermessiInGruppo(statiPermessi)
                    }
                }
            }

            // canScrollForward is true while more list content lies below the visible area. It
            // changes as the user scrolls.
            BloccoInfoLog(versioneApp, statoLista.canScrollForward)
        }
    }

    // ---------- Dialog cronologia ----------------------------------------
    if (mostraLog) {
        // The dismiss callback clears the flag. Because mostraLog lives outside the key block, a
        // reload does not close an open dialog.
        DialogoCronologia({ mostraLog = false })
    }
}

/**
 * A plain section heading: the title in small bold capitals above content that is always shown.
 * There is no toggle and no border.
 */
@Composable fun VoceGruppoSingola(titolo: String, contenuto: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Text(titolo.uppercase(), color = Colori.testoInput,
            fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, bottom = 2.dp))
        contenuto()
    }
}

// ===========================================================================
// COMPONENTI UI RIUTILIZZABILI
// ===========================================================================

/**
 * Gruppo collassabile con header fisso "TITOLO    ▼/▲" sempre cliccabile.
 *
 * Stile adattivo:
 *  - **Chiuso**: bordi arrotondati su tutti i 4 angoli, sfondo `pannello`.
 *  - **Aperto**: angoli arrotondati **solo in alto**, contenuto su sfondo più
 *    chiaro (`inputEntry`) con bordi laterali e in basso per evidenziare che
 *    è "dentro" il blocco, non fuori.
 */
@Composable
fun GruppoCollassabile(
    identificativo: String,
    titolo: String,
    aperto: Boolean,
    onToggle: () -> Unit,
    contenuto: @Composable ColumnScope.() -> Unit
) {
    // When open, the header rounds only its top corners and the content below rounds only its
    // bottom ones, so together they form one outlined block. Fill and border use the same shape so
    // the outline follows the fill. The content is composed only while open, so any remember state
    // inside it is dropped when the group closes.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
        // HEADER (sempre visibile e cliccabile)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Colori.pannello,
                    if (aperto) RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
                    else RoundedCornerShape(8.dp)
                )
                .border(
                    1.dp, Colori.separatore,
                    if (aperto) RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
                    else RoundedCornerShape(8.dp)
                )
                .clickable { onToggle() }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take all free width, which pushes the arrow to the right
            // edge.
            Text(
                titolo.uppercase(),
                color = Colori.testoInput,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Shows ▲ when the group is open and ▼ when closed.
            Text(
                if (aperto) "▲" else "▼",
                color = Colori.accentoInfo,
                fontSize = 14.sp
            )
        }

        // CONTENUTO ESPANSO — sfondo più chiaro + bordi laterali/bassi
        if (aperto) {
            // The lighter background and the border without top corners make this block join the
            // header above it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Colori.inputEntry,
                        RoundedCornerShape(
                            topStart = 0.dp, topEnd = 0.dp,
                            bottomStart = 8.dp, bottomEnd = 8.dp
                        )
                    )
                    .border(
                        1.dp, Colori.separatore,
                        RoundedCornerShape(
                            topStart = 0.dp, topEnd = 0.dp,
                            bottomStart = 8.dp, bottomEnd = 8.dp
                        )
                    )
                    .padding(horizontal = 12.dp, vertical = 4.dp)
            ) {
                // Called with ColumnScope as receiver, so callers can use column modifiers such as
                // weight inside it.
                contenuto()
            }
        }
    }
}

/**
 * The common row layout. The title takes the width the control does not need, the control sits at
 * the end, and a divider closes each row.
 */
@Composable
fun RigaImpostazione(titolo: String, azione: @Composable () -> Unit) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(titolo, modifier = Modifier.weight(1f))
            azione()
        }
        HorizontalDivider()
    }
}

/**
 * The switch never stores its own state. onCambio receives the requested value, and the row shows
 * it only when the caller composes again with the new attivo.
 */
@Composable
fun RigaSwitch(titolo: String, attivo: Boolean, onCambio: (Boolean) -> Unit) {
    RigaImpostazione(titolo) {
        Switch(checked = attivo, onCheckedChange = onCambio)
    }
}

/**
 * Generic over the option type. The label lambda is the only way a value is turned into text, both
 * for the button and for the menu items. selezionata is shown as given and does not have to be one
 * of the options.
 */
@Composable
fun <T> RigaDropdown(
    titolo: String,
    opzioni: List<T>,
    selezionata: T,
    etichetta: (T) -> String,
    onSelezione: (T) -> Unit
) {
    // Each row keeps its own menu flag. Inside SchermataImpostazioni a reload recreates the row,
    // which resets the flag to closed.
    var menuAperto by remember { mutableStateOf(false) }
    RigaImpostazione(titolo) {
        Column {
            // The button always shows the label of selezionata, so after a pick it changes only
            // once the caller passes the new value back in.
            OutlinedButton(onClick = { menuAperto = true }) { Text(etichetta(selezionata)) }
            // Tapping outside the menu closes it without calling onSelezione.
            DropdownMenu(expanded = menuAperto, onDismissRequest = { menuAperto = false }) {
                // An empty option list opens an empty menu. Picking an item closes the menu first
                // and then calls onSelezione, even when the item equals the current selection.
                opzioni.forEach { opzione ->
                    DropdownMenuItem(
                        text = { Text(etichetta(opzione)) },
                        onClick = { menuAperto = false; onSelezione(opzione) }
                    )
                }
            }
        }
    }
}
