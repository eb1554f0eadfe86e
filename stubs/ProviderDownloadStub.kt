package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for Android's MediaStore provider (authority "media"), Download collection only,
 * which Robolectric lacks. It does what PubblicazioneFile asks of it for real: insert of a
 * row (display name, MIME type, relative path) that creates the file under external storage
 * (a name already taken there gets " (n)", as MediaStore does), query and delete by
 * "col=? AND col=?" selection or by id, update of the display name (renaming the file), and
 * openFile to write/read the bytes. Register it with Robolectric.setupContentProvider(ProviderDownloadStub::class.java, "media").
 */
class ProviderDownloadStub : ContentProvider() {

    private class Riga(val id: Long, val valori: ContentValues, var file: File)

    private val righe = LinkedHashMap<Long, Riga>()
    private var prossimoId = 1L

    override fun onCreate() = true

    private fun filePer(valori: ContentValues): File = File(
        Environment.getExternalStorageDirectory(),
        (valori.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS + "/") +
            valori.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
    )

    // Righe scelte dall'id in fondo all'uri, oppure da una selezione "a=? AND b=?".
    private fun scelte(uri: Uri, selezione: String?, argomenti: Array<out String>?): List<Riga> {
        val id = uri.lastPathSegment?.toLongOrNull()
        if (id != null) return listOfNotNull(righe[id])
        if (selezione.isNullOrBlank()) return righe.values.toList()
        val colonne = selezione.split(Regex("(?i)\\s+AND\\s+")).map { it.substringBefore('=').trim() }
        return righe.values.filter { riga ->
            colonne.withIndex().all { (i, c) -> riga.valori.getAsString(c) == argomenti?.getOrNull(i) }
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val valori = ContentValues(values ?: return null)
        val nome = valori.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        var file = filePer(valori)
        var n = 1
        while (file.exists()) {
            valori.put(MediaStore.MediaColumns.DISPLAY_NAME, "${nome.substringBeforeLast('.')} (${n++})" + nome.removePrefix(nome.substringBeforeLast('.')))
            file = filePer(valori)
        }
        file.parentFile?.mkdirs()
        file.createNewFile()
        val riga = Riga(prossimoId++, valori, file)
        righe[riga.id] = riga
        return ContentUris.withAppendedId(uri, riga.id)
    }

    @Synchronized
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val colonne = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        val cursore = MatrixCursor(colonne)
        scelte(uri, selection, selectionArgs).forEach { riga ->
            cursore.addRow(colonne.map { c -> if (c == MediaStore.MediaColumns._ID) riga.id else riga.valori.get(c) })
        }
        return cursore
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val scelte = scelte(uri, selection, selectionArgs)
        scelte.forEach { riga -> riga.file.delete(); righe.remove(riga.id) }
        return scelte.size
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val scelte = scelte(uri, selection, selectionArgs)
        scelte.forEach { riga ->
            riga.valori.putAll(values ?: return 0)
            val nuovo = filePer(riga.valori)
            if (riga.file.renameTo(nuovo)) riga.file = nuovo
        }
        return scelte.size
    }

    @Synchronized
    override fun getType(uri: Uri): String? =
        scelte(uri, null, null).firstOrNull()?.valori?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val riga = scelte(uri, null, null).firstOrNull() ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(riga.file, ParcelFileDescriptor.parseMode(mode))
    }
}
