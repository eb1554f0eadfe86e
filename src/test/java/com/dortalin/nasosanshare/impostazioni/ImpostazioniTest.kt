/*
 * Checks that Impostazioni keeps settings in its preferences and reads them again after a fresh
 * initialisation, and that the label for the destination folder is derived from its tree Uri.
 */
package com.dortalin.nasosanshare.impostazioni

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImpostazioniTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun impostazioneRilettaDopoNuovoAvvio() {
        Impostazioni.inizializza(ctx)
        Impostazioni.impostaTimeoutInattivita(Impostazioni.TimeoutInattivita.UNORA)
        Impostazioni.impostaUpnpAttivo(true)
        // Nuovo avvio: lo store dimentica le preferenze aperte e le rilegge.
        Impostazioni::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(Impostazioni, null)
        // With the preferences reference cleared, reading falls back to a timeout whose minuti is
        // 0.
        assertEquals(0, Impostazioni.leggiTimeoutInattivita().minuti)
        Impostazioni.inizializza(ctx)
        // After initialising again, the stored UNORA value is read back as 60 minutes.
        assertEquals(60, Impostazioni.leggiTimeoutInattivita().minuti)
        assertTrue(Impostazioni.eUpnpAttivo())
    }

    @Test
    fun etichettaCartellaDestinazione() {
        Impostazioni.inizializza(ctx)
        // Before any folder is chosen, the label is "Download".
        assertEquals("Download", Impostazioni.etichettaCartellaDestinazione(ctx))
        Impostazioni.impostaCartellaDestinazione(
            "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2FRicevuti"
        )
        // The label comes from the tree's document id: primary%3ADocuments%2FRicevuti decodes to
        // primary:Documents/Ricevuti, and only the part after the colon is shown.
        assertEquals("Documents/Ricevuti", Impostazioni.etichettaCartellaDestinazione(ctx))
    }
}
