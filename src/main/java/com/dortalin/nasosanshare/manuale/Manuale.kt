/*
 * Holds the app's built-in manual: eight fixed sections of Italian onboarding text, each with an
 * id, a title and a body, and a routine that copies the manual PDF from the APK assets into
 * app-private storage so it can be handled as an ordinary File. The section list is built once,
 * when the object is first accessed, and is read-only. It shares nothing with the copy routine.
 * Only the copy routine uses the file name constant, both to read the asset and to name the copy.
 */
package com.dortalin.nasosanshare.manuale

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/*
    Manuale.kt
    Indice tematico testuale dell'app (onboarding utente) e copia del manuale PDF in filesDir.
 */
object Manuale {

    /**
     * The same string is the asset path and the name of the copied file, so it must match the file
     * under assets exactly; if it does not, assets.open throws FileNotFoundException when the copy
     * runs.
     */
    private const val nomefilepdfmanuale = "manuale_DortaLinShare.pdf"

    /**
     * Being a data class, equality and copy() cover all four fields. linkEsterno defaults to null,
     * and none of the eight sections below sets it.
     */
    data class SezioneManuale(
        val id: String,
        val titolo: String,
        val contenuto: String,
        val linkEsterno: String? = null,
    )

    /**
     * The ids are distinct across all eight entries, and the titles are numbered 1 to 8 in list
     * order, so adding or moving a section means renumbering the titles by hand. Inside contenuto,
     * paragraphs are separated by a blank line ("\n\n") rather than kept as separate fields.
     */
    val elencoSezioni = listOf(
        SezioneManuale(
            id = "panoramica",
            titolo = "1. Cosa fa questa app",
            contenuto = "DortaLinShare invia file direttamente da un dispositivo all'altro, senza passare da un servizio esterno: una copia (o uno spostamento, se scelto) del file arriva sul dispositivo di destinazione.\n\nQuando possibile la connessione e' diretta, sulla stessa rete locale. Se i due dispositivi non sono raggiungibili direttamente, l'app usa automaticamente una via alternativa (tramite un altro dispositivo con ruolo server, o tramite internet) senza bisogno di configurare nulla a mano.\n\nLa ricezione e' sempre attiva in sottofondo: non serve tenere aperta nessuna schermata di attesa per ricevere un file.",
        ),
        SezioneManuale(
            id = "reti",
            titolo = "2. Reti",
            contenuto = "Una rete e' un gruppo di dispositivi che si scambiano file tra loro. Chiunque puo' creare una rete nuova dandole un nome, oppure entrare in una rete gia' trovata dall'app.\n\nOgni rete ha due protezioni indipendenti, entrambe facoltative: una password per entrare a farne parte, e una password separata richiesta ad ogni singolo trasferimento tra i membri. Si possono attivare entrambe, una sola, o nessuna delle due.\n\nIn ogni momento si puo' avere una sola rete \"attiva\" (quella in uso adesso) e una rete \"predefinita\" (quella proposta automaticamente ad ogni apertura dell'app). Le due cose sono indipendenti e si cambiano dalla schermata Reti.\n\nSe ci sono trasferimenti ancora in corso o in coda sulla rete che si sta per lasciare, l'app avvisa prima di cambiare rete, chiedendo se aspettare che finiscano oppure annullarli subito.",
        ),
        SezioneManuale(
            id = "ruoloserver",
            titolo = "3. Ruolo server",
            contenuto = "Il ruolo server non richiede un'app o un dispositivo dedicato: qualsiasi dispositivo puo' attivarlo per una rete, e serve a catalogare gli altri dispositivi di quella rete e a farli trovare anche quando non sono sulla stessa rete locale.\n\nIl ruolo server e' per singola rete: uno stesso dispositivo puo' fare da server su una rete ed essere un membro qualsiasi su un'altra rete, allo stesso tempo. Su una singola rete puo' esserci un solo ruolo server attivo alla volta.\n\nSe l'app rileva piu' di un dispositivo con ruolo server disponibile sulla stessa rete, non sceglie da sola: avvisa e lascia decidere quale usare.",
        ),
        SezioneManuale(
            id = "invio",
            titolo = "4. Inviare file e cartelle",
            contenuto = "Dalla scheda Trasferisci si scelgono i file (anche piu' di uno insieme) oppure un'intera cartella, comprese le eventuali sottocartelle: ogni file resta comunque un invio indipendente, cosi' un'interruzione a meta' non fa perdere i file gia' arrivati.\n\nL'elenco dei destinatari mostra solo i dispositivi della rete attualmente attiva, raggiungibili in quel momento. Si puo' selezionare un destinatario alla volta, piu' di uno, oppure usare l'opzione \"tutti\" per selezionarli tutti insieme e poi eventualmente togliere quelli che non servono.\n\nUn file puo' anche arrivare da un'altra app tramite la condivisione del sistema (\"Condividi con\"): in quel caso i file sono gia' pronti in elenco, resta solo da scegliere i destinatari.",
        ),
        SezioneManuale(
            id = "ricezione",
            titolo = "5. Ricevere file",
            contenuto = "Come si comporta l'app quando arriva un file dipende dalla modalita' scelta nelle Impostazioni, sotto \"Notifica arrivo file\": accetta sempre in automatico senza chiedere nulla; oppure chiede una conferma semplice; oppure chiede sempre una password, anche per un dispositivo gia' conosciuto.\n\nQuando serve una conferma o una password, l'app mostra sempre chi sta inviando e l'elenco dei file (nome e dimensione) prima di chiedere qualsiasi cosa. La richiesta riguarda sempre l'intero invio insieme, mai un file alla volta.\n\nSe la password inserita e' sbagliata, o si rifiuta l'invio, i file ricevuti restano cancellati: non vengono mai salvati senza conferma.\n\nPrima di accettare, l'app controlla anche che ci sia abbastanza spazio libero sul dispositivo: se non basta, l'invio viene rifiutato subito con un avviso, invece di interrompersi a meta'.",
        ),
        SezioneManuale(
            id = "coda",
            titolo = "6. Invii in coda",
            contenuto = "Se il dispositivo di destinazione non e' raggiungibile nel momento dell'invio, il file non viene scartato: resta in una coda di attesa e l'app riprova automaticamente a intervalli regolari, finche' non riesce o finche' non si esauriscono i tentativi previsti.\n\nLa coda resta memorizzata anche chiudendo e riaprendo l'app: i tentativi ripartono da dove erano rimasti, non da capo.\n\nIl pulsante \"Coda\" nell'intestazione, visibile su ogni scheda, apre in qualsiasi momento l'elenco degli invii in attesa: da li' si puo' forzare un nuovo tentativo immediato per un invio (\"Ritenta ora\") oppure togliere l'invio dalla coda senza inviarlo (\"Rimuovi\").",
        ),
        SezioneManuale(
            id = "sicurezza",
            titolo = "7. Sicurezza",
            contenuto = "Ogni file viaggia sempre cifrato, indipendentemente dalla via usata per il trasferimento (diretta, tramite un altro dispositivo, o tramite internet): questo non e' mai disattivabile.\n\nIl primo scambio di file tra due dispositivi puo' essere protetto da una password decisa dall'utente (dettaglio della password di trasferimento della rete, vedi sezione Reti). Dopo il primo scambio andato a buon fine, il dispositivo ricevente puo' scegliere di ricordare l'altro dispositivo come sicuro: se pero' la rete richiede comunque la password ad ogni trasferimento, continuera' a essere richiesta anche a dispositivi gia' ricordati.",
        ),
        SezioneManuale(
            id = "impostazioni",
            titolo = "8. Impostazioni principali",
            contenuto = "Cartella di destinazione: dove vengono salvati i file ricevuti, modificabile in qualsiasi momento.\n\nNome file gia' esistente: si puo' scegliere di sovrascriverlo, rinominare automaticamente il nuovo file, oppure chiedere ogni volta cosa fare.\n\nCopia o sposta: dopo un invio riuscito, il file originale puo' restare sul dispositivo mittente (copia) oppure essere cancellato (sposta).\n\nCronologia: opzionale e disattivata di default, si attiva dalle Impostazioni per chi vuole tenere traccia dei trasferimenti effettuati.",
        ),
    )

    // copia il pdf del manuale dagli asset dell'apk in filesDir/manuale/, sovrascrivendo la copia precedente
    internal fun copiaPdfManualeInFilesDir(contesto: Context): File {
        // The file lives under filesDir, the app's internal storage, in its own "manuale"
        // subfolder.
        val cartella = File(contesto.filesDir, "manuale")
        // The subfolder is created on the first call only; on later calls it already exists, so
        // this step is skipped.
        if (!cartella.exists()) {
            cartella.mkdirs()
        }
        // The path is fixed, filesDir/manuale/ plus the PDF name, so every call writes to the same
        // file instead of creating new ones.
        val filePdf = File(cartella, nomefilepdfmanuale)
        // FileOutputStream is opened without append, so an existing copy is truncated first; a new
        // PDF shorter than the old one leaves none of the old bytes behind. Both use blocks close
        // their stream even if copyTo throws. Nothing is caught here, so an IOException from open
        // or from the copy reaches the caller.
        contesto.assets.open(nomefilepdfmanuale).use { input ->
            FileOutputStream(filePdf).use { output ->
                input.copyTo(output)
            }
        }
        // The caller gets the handle to the freshly written copy, with the asset's contents as
        // they are in the installed APK.
        return filePdf
    }
}
