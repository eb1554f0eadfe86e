package com.dortalin.nasosanshare.instradamento

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12: percorsi noti salvati e riverifica periodica della via in uso. */
@RunWith(RobolectricTestRunner::class)
class InstradamentoTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun percorsiSalvatiContatiERiverificaSoloSuStradeAttive() {
        val salvati = JSONObject().put("pari", JSONArray().put(JSONObject().put("indirizzo", "192.168.77.5:47900").put("priorita", 0)))
        ctx.getSharedPreferences("instradamentoprefs", Context.MODE_PRIVATE).edit().putString("percorsinoti", salvati.toString()).commit()
        Instradamento.inizializza(ctx)
        // Primo accesso dopo l'avvio: il percorso diretto salvato conta.
        assertEquals(1, Instradamento.numeroPercorsiDiretti())
        // 192.168.77 non e' una strada attiva: la via in uso (priorita' 2) resta quella.
        Instradamento.registraPercorso("pari", "127.0.0.1:47900", 2)
        Instradamento.impostaPercorsoInUso("pari", Instradamento.PercorsoDispositivo("127.0.0.1:47900", 2))
        val migliorati = CopyOnWriteArrayList<String>()
        Instradamento.intervalloRiverificaMillis = 100
        Instradamento.avviaRiverificaPeriodica { _, percorso -> migliorati += percorso.indirizzo }
        Thread.sleep(600)
        Instradamento.fermaRiverificaPeriodica()
        assertEquals(emptyList<String>(), migliorati)
    }
}
