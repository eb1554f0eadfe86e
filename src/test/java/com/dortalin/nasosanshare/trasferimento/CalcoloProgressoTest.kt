/*
 * Robolectric unit test of CalcoloProgresso's percentage and remaining-time text, covering the
 * clamp to 100, a zero total and a transfer with nothing done yet.
 */
package com.dortalin.nasosanshare.trasferimento

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalcoloProgressoTest {
    @Test
    fun percentualeEtaRispettanoIlimiti() {
        // 250 of 1000 bytes gives 25; 2000 of 1000 is clamped to 100, and a total of 0 returns 0
        // instead of dividing by zero.
        assertEquals(25, CalcoloProgresso.percentuale(250, 1000))
        assertEquals(100, CalcoloProgresso.percentuale(2000, 1000))
        assertEquals(0, CalcoloProgresso.percentuale(5, 0))
        assertEquals("--:--", CalcoloProgresso.eta(0, 1000, System.currentTimeMillis() - 10_000))
        // 5 MB in 10 s with 15 MB left: 30 s
        assertEquals("00:30", CalcoloProgresso.eta(5_000_000, 20_000_000, System.currentTimeMillis() - 10_000))
    }
}
