/*
 * Checks three recording rules through their calls. Ruettel turns timestamped acceleration samples
 * into the spread of their magnitude within a sliding window. Stillstand gives a gravity vector
 * only after a full window of calm samples near Earth gravity. AutoSteuerung.beiWechsel maps four
 * flags to one action.
 */
package de.selviza.roadfeel.core

import de.selviza.roadfeel.core.AutoSteuerung.Aktion
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AufnahmeRegelnTest {
    @Test
    fun ruettelIstStreuungDesBetragsImFenster() {
        val r = Ruettel(fensterNs = 1_000)
        assertEquals(0.0, r.wert(), 0.0)
        r.add(0, 0f, 0f, 9f)
        r.add(500, 0f, 0f, 11f)
        // Magnitudes 9 and 11 have mean 10 and deviate by 1 each, so the expected 1.0 is the
        // population standard deviation; dividing by n − 1 would give about 1.414.
        assertEquals(1.0, r.wert(), 1e-9)
        r.add(1_600, 0f, 0f, 11f) // die beiden ersten fallen aus dem Fenster
        // Only the sample at 1,600 is left, and a single value has no spread.
        assertEquals(0.0, r.wert(), 0.0)
    }

    @Test
    fun stillstandNurRuhigNaheErdbeschleunigungUndUeberDasFenster() {
        val ruhig = Stillstand(fensterNs = 1_000)
        for (i in 0..8) ruhig.add(i * 50L, 0f, 1f, 9.75f)
        assertNull(ruhig.schwerkraft()) // 400 ns, Fenster noch nicht voll
        ruhig.add(1_000, 0f, 1f, 9.75f)
        // The sample at 1,000 completes the window span, and the result is the per-axis mean of
        // the calm samples.
        assertArrayEquals(doubleArrayOf(0.0, 1.0, 9.75), ruhig.schwerkraft()!!, 1e-6)
        val wackelt = Stillstand(fensterNs = 1_000)
        for (i in 0..10) wackelt.add(i * 100L, 0f, 0f, if (i % 2 == 0) 9f else 11f)
        assertNull(wackelt.schwerkraft())
        val faellt = Stillstand(fensterNs = 1_000)
        for (i in 0..10) faellt.add(i * 100L, 0f, 0f, 2f)
        // A steady magnitude of 2 is calm but far from gravity, so it is rejected as well.
        assertNull(faellt.schwerkraft())
    }

    @Test
    fun autoSteuerung() {
        assertEquals(Aktion.STARTEN, AutoSteuerung.beiWechsel(true, false, false, false))
        assertEquals(Aktion.STOPP_ABBRECHEN, AutoSteuerung.beiWechsel(true, true, true, true))
        assertEquals(Aktion.STOPP_PLANEN, AutoSteuerung.beiWechsel(false, true, true, false))
        assertEquals(Aktion.NICHTS, AutoSteuerung.beiWechsel(false, true, false, false)) // von Hand: nie stoppen
        assertEquals(Aktion.NICHTS, AutoSteuerung.beiWechsel(false, true, true, true)) // schon geplant
        assertEquals(Aktion.NICHTS, AutoSteuerung.beiWechsel(true, true, true, false))
    }
}
