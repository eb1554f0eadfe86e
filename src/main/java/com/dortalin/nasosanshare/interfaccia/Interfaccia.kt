/*
 * Builds the app's main screen: a top bar with the name, a logo and the Coda, Esci and Manuale
 * buttons, a permission notice, three tabs, a status line for the active network and the content
 * of the selected tab. State that has to survive tab switches, such as the selected paths,
 * sessions, dialog flags and the queue count, is held here and passed down to the tabs. Side
 * effects run before the early return used for the manual: merging shared paths, polling the queue
 * size every 5 seconds and telling `Discovery` whether the GUI is in the foreground. Everything is
 * drawn inside one `Box`, so the reception and invite banners and the dialogs that come after the
 * `Scaffold` are stacked on top of it.
 */
package com.dortalin.nasosanshare.interfaccia

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.Colori
import com.dortalin.nasosanshare.PiedipaginaApp
import com.dortalin.nasosanshare.R
import com.dortalin.nasosanshare.StatoInvito
import com.dortalin.nasosanshare.codainviisospesi.CodaInviiSospesi
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.manuale.SchermataManuale
import com.dortalin.nasosanshare.permessi.AvvisoPermessi
import com.dortalin.nasosanshare.permessi.utilizzaStatiPermessi
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import kotlinx.coroutines.delay

/**
 * Testi della barra principale e del dialogo di conferma dell'uscita
 * con trasferimenti in corso.
 */
internal val esciButtonText: @Composable RowScope.() -> Unit = { Text("Esci") }

internal val questionMarkText: @Composable RowScope.() -> Unit = { Text("?") }

internal val trasferimentiInCorsoTitle: @Composable () -> Unit = { Text("Trasferimenti in corso") }

internal val ciSonoTrasferimentiText: @Composable () -> Unit = {
    Text("Ci sono trasferimenti in corso o in coda. Uscendo verranno interrotti.")
}

internal val esciComunqueButtonText: @Composable RowScope.() -> Unit =
    { Text("Esci comunque") }

internal val visualizzaCodaButtonText: @Composable RowScope.() -> Unit =
    { Text("Visualizza coda") }

internal val annullaButtonText: @Composable RowScope.() -> Unit = { Text("Annulla") }

/**
 * Address opened in an external viewer when the logo in the top bar is tapped.
 */
private const val urlSitoUfficiale = "https://sito-ufficiale.example"

@Composable
fun SchermataPrincipale(
    nomeApp: String,
    versioneApp: String,
    percorsiCondivisiInIngresso: List<String> = emptyList(),
    sessioneInAttesaConferma: Trasferimento.SessioneTrasferimento? = null,
    nomeMittenteInAttesa: String = "",
    idReteInAttesa: String = "",
    alConclusaConferma: () -> Unit = {},
    alSessioniInvioPronte: (List<Trasferimento.SessioneTrasferimento>) -> Unit = {}
) {
    // When true, the whole screen is replaced by the manual until the user goes back.
    val mostraManuale = remember { mutableStateOf(false) }
    val schedaSelezionata = remember { mutableStateOf(SchedaPrincipale.TRASFERISCI) }
    // Starts from the incoming shared paths; being held here, the selection is kept when the
    // TRASFERISCI tab leaves composition.
    val percorsiSelezionati = remember { mutableStateOf(percorsiCondivisiInIngresso) }
    val sessioni = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Runs again whenever a new list of shared paths arrives, so later shares are added to the
    // current selection instead of replacing it.
    LaunchedEffect(percorsiCondivisiInIngresso) {
        if (percorsiCondivisiInIngresso.isNotEmpty()) {
            // Combina i percorsi ricevuti con quelli gia' selezionati, senza duplicati.
            val esistenti = percorsiSelezionati.value
            // For example, existing [a, b] plus incoming [b, c] gives [a, b, c]. On the first run
            // the incoming paths equal the initial value, and `distinct` stops them from being
            // doubled.
            percorsiSelezionati.value = (esistenti + percorsiCondivisiInIngresso).distinct()
        }
    }
    // Set only when an exit is requested while transfers are active or queued; it shows the
    // confirmation dialog.
    val uscitaRichiesta = remember { mutableStateOf(false) }
    val mostraCodaInvii = remember { mutableStateOf(false) }
    // Increases on each tap of the permission notice and is passed to the settings tab, so its
    // value changes even when that tab is already selected.
    val contatoreAvvisi = remember { mutableStateOf(0) }
    val conteggioCoda = remember { mutableStateOf(0) }
    // Polls the number of pending sends every 5 seconds while this screen is in composition, so
    // the Coda label can be up to 5 seconds out of date.
    LaunchedEffect(Unit) {
        while (true) {
            conteggioCoda.value = CodaInviiSospesi.elencoTuttiInAttesa().size
            delay(5_000)
        }
    }
    val permessi = utilizzaStatiPermessi()

    // Notifica a Discovery se la GUI e' in primo piano.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a different owner removes the old observer before a new one
    // is registered.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        // Reports foreground right away on entering composition, without waiting for a lifecycle
        // event.
        Discovery.segnalaGuiInPrimoPiano(true)
        // Only ON_RESUME and ON_PAUSE change the flag; every other lifecycle event is ignored.
        val osservatore = androidx.lifecycle.LifecycleEventObserver { _, evento ->
            when (evento) {
                androidx.lifecycle.Lifecycle.Event.ON_RESUME -> Discovery.segnalaGuiInPrimoPiano(true)
                androidx.lifecycle.Lifecycle.Event.ON_PAUSE -> Discovery.segnalaGuiInPrimoPiano(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(osservatore)
        // On leaving composition only the observer is removed; the last reported foreground state
        // stays as it was.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(osservatore)
        }
    }

    // The return comes after the effects above, so queue polling and lifecycle reporting keep
    // running while the manual is on screen.
    if (mostraManuale.value) {
        SchermataManuale(versioneApp = versioneApp, alTornaIndietro = { mostraManuale.value = false })
        return
    }

    val contesto = LocalContext.current
    // The `Box` holds the `Scaffold` and the overlays declared later; children drawn later in a
    // `Box` appear above the earlier ones.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Scaffold(
        topBar = {
            // Header:
            // - sinistra: nome app
            // - centro: logo (immagine) che apre il sito ufficiale
            // - destra: pulsanti Coda, Esci e Manuale
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(56.dp)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left `Box` and the right button `Row` both have weight 1f, so the 120 dp
                // logo stays centred between two equal halves.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Limited to one line so a long name cannot push the logo off-centre.
                    Text(text = nomeApp, maxLines = 1)
                }

                // Logo centrale: illustrativo e clickabile.
                Image(
                    painter = painterResource(id = R.drawable.logo_dortalin),
                    contentDescription = "Logo Zefiro",
                    modifier = Modifier
                        .size(120.dp)
                        .clickable {
                            contesto.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(urlSitoUfficiale))
                            )
                        },
                    contentScale = ContentScale.Fit
                )

                // Pulsanti in alto a destra:
                // - Coda: apre il dialog con gli invii sospesi.
                // - Esci: chiede conferma se ci sono trasferimenti attivi o in coda.
                // - Manuale: apre la guida.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = { mostraCodaInvii.value = true }) {
                        // The count is shown only when positive, for example 3 gives "Coda (3)"
                        // and 0 gives "Coda".
                        Text(if (conteggioCoda.value > 0) "Coda (${conteggioCoda.value})" else "Coda")
                    }
                    // Whether transfers are active or queued is checked at the moment of the tap,
                    // not cached. With none, the app exits without asking.
                    TextButton(
                        onClick = {
                            if (com.dortalin.nasosanshare.GestoreApp.esistonoTrasferimentiAttiviOInCoda()) {
                                uscitaRichiesta.value = true
                            } else {
                                richiediUscita(contesto)
                            }
                        }
                    ) { Text("Esci") }
                    TextButton(onClick = { mostraManuale.value = true }) { Text("Manuale") }
                }
            }
        }
    ) { padding ->
        Surface(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Tapping the notice both moves to the IMPOSTAZIONI tab and increments
                // `contatoreAvvisi`.
                AvvisoPermessi(
                    permessi = permessi,
                    alModificaPermesso = { contatoreAvvisi.value++; schedaSelezionata.value = SchedaPrincipale.IMPOSTAZIONI }
                )

                // The selected index is the enum `ordinal`, which matches the position of each tab
                // because the tabs are built in `entries` order.
                TabRow(selectedTabIndex = schedaSelezionata.value.ordinal) {
                    SchedaPrincipale.entries.forEach { scheda ->
                        val selezionata = scheda == schedaSelezionata.value
                        Tab(
                            selected = selezionata,
                            onClick = { schedaSelezionata.value = scheda },
                            text = { Text(scheda.etichetta) }
                        )
                    }
                }

                // Riga di stato compatta sotto i tab: rete attiva selezionata.
                val reteAttiva = Reti.leggiReteAttiva()
                // The name is checked against every network in `Reti.elencoOrdinato()` to get the
                // suffix. For example, with a suffix and an owner the text reads "Rete: Casa
                // <suffix> - <owner> - <mode>", and without a suffix it reads "Rete: Casa -
                // <mode>".
                val testoReteStato = if (reteAttiva != null) {
                    val nomiEsistenti = Reti.elencoOrdinato().map { it.nome to it.idRete }
                    val suffisso = codiceOmonimia(reteAttiva.nome, reteAttiva.idRete, nomiEsistenti)
                    // The owner is looked up and shown only when codiceOmonimia returns a
                    // non-empty suffix.
                    val proprietario = if (suffisso.isNotEmpty()) proprietarioRete(reteAttiva) else ""
                    buildString {
                        append("Rete: ${reteAttiva.nome}")
                        if (suffisso.isNotEmpty()) append(" $suffisso")
                        if (proprietario.isNotEmpty()) append(" - $proprietario")
                        append(" - ${modalitaTesto(reteAttiva.idRete)}")
                    }
                } else {
                    "Rete: nessuna"
                }
                Text(
                    text = testoReteStato,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 2.dp)
                )
                // The server line appears only when a network is active.
                if (reteAttiva != null) {
                    Text(
                        text = "Server: ${serverAttualeTesto(reteAttiva.idRete)}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 2.dp)
                    )
                }

                // Weight 1f gives the tab content all the height left over, which keeps the footer
                // at the bottom.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    when (schedaSelezionata.value) {
                        // This tab receives the hoisted `percorsiSelezionati` and `sessioni`
                        // holders, so its selection survives switching to another tab and back.
                        SchedaPrincipale.TRASFERISCI -> SchermataTrasferimento(percorsiCondivisiInIngresso, percorsiSelezionati, sessioni, alSessioniInvioPronte)
                        SchedaPrincipale.RETI -> SchermataReti()
                        SchedaPrincipale.IMPOSTAZIONI -> SchermataImpostazioni(versioneApp = versioneApp, apriPermessiTick = contatoreAvvisi.value)
                    }
                }

                // The footer is left out on the settings tab.
                if (schedaSelezionata.value != SchedaPrincipale.IMPOSTAZIONI) {
                    PiedipaginaApp(versione = versioneApp)
                }
            }
        }
    }

    // Banner ricezione: sovrapposto al contenuto quando e' in attesa la conferma.
    if (sessioneInAttesaConferma != null) {
        // This banner is drawn over the `Scaffold` only while a session is waiting for
        // confirmation; the caller clears it through `alConclusaConferma`.
        SchermataConfermaRicezione(
            sessione = sessioneInAttesaConferma,
            nomeMittente = nomeMittenteInAttesa,
            idRete = idReteInAttesa,
            alConcluso = alConclusaConferma
        )
    }

    // Banner invito: visibile quando c'e' un invito ricevuto in attesa.
    val invito = StatoInvito.invitoInAttesa
    // The pending invite is read from `StatoInvito` and cleared through `concludiInvito` when the
    // banner finishes.
    if (invito != null) {
        SchermataInvitoRicevuto(
            invito = invito,
            alConcluso = { StatoInvito.concludiInvito() }
        )
    }
    // Richiesta di conferma uscita: se ci sono trasferimenti attivi o sospesi, conferma esplicita.
    if (uscitaRichiesta.value) {
        // Tapping outside or Annulla only closes the dialog; Esci comunque closes it and then
        // exits.
        AlertDialog(
            onDismissRequest = { uscitaRichiesta.value = false },
            title = { Text("Esci da Zefiro") },
            text = { Text("Ci sono trasferimenti attivi o sospesi in coda. Uscendo verranno interrotti. Vuoi continuare?") },
            confirmButton = {
                TextButton(onClick = { uscitaRichiesta.value = false; richiediUscita(contesto) }) { Text("Esci comunque") }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Closes the exit dialog and opens the pending-sends dialog instead, so the
                    // user can inspect the queue before deciding.
                    TextButton(onClick = { uscitaRichiesta.value = false; mostraCodaInvii.value = true }) { Text("Coda invii") }
                    TextButton(onClick = { uscitaRichiesta.value = false }) { Text("Annulla") }
                }
            },
            containerColor = Colori.pannello,
            titleContentColor = Colori.testoPrincipale,
            textContentColor = Colori.testoPrincipale,
        )
    }

    // Can be opened from the Coda button or from the exit dialog; both only set this flag.
    if (mostraCodaInvii.value) {
        DialogoCodaInvii(onChiudi = { mostraCodaInvii.value = false })
    }
    }
}

/**
 * Shared by the direct exit and Esci comunque, so both paths end in the same `GestoreApp` call.
 */
private fun richiediUscita(contesto: Context) = com.dortalin.nasosanshare.GestoreApp.esciApplicazione(contesto)
