package com.dortalin.nasosanshare.trasferimento

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalcoloProgressoTest {
    @Test
    fun percentualeEtaRispettanoIlimiti() {
        assertEquals(25, CalcoloProgresso.percentualefnz(250, 1000))
        assertEquals(100, CalcoloProgresso.percentualefnz(2000, 1000))
        assertEquals(0, CalcoloProgresso.percentualefnz(5, 0))
        assertEquals("--:--", CalcoloProgresso.etafnz(0, 1000, System.currentTimeMillis() - 10_000))
        // 5 MB in 10 s with 15 MB left: 30 s
        assertEquals("00:30", CalcoloProgresso.etafnz(5_000_000, 20_000_000, System.currentTimeMillis() - 10_000))
    }
}
