/*
 * Checks the setup rules: the next permission to request from a list of granted flags, when setup
 * shows at start, the one-line settings summary, the private zone radius test and parsing of the
 * sample rate name.
 */
package de.selviza.roadfeel.core

import de.selviza.roadfeel.core.Einrichtung.Recht
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EinrichtungRegelnTest {
    @Test
    fun naechstesRechtUndWannDieEinrichtungKommt() {
        val stand = listOf(true, false, false, true, false)
        assertEquals(Recht.STANDORT_IMMER, Einrichtung.naechster(stand))
        // Missing are indices 1, 2 and 4; with the first two skipped, AKKU at index 4 is next, so
        // list positions follow the Recht order.
        assertEquals(Recht.AKKU, Einrichtung.naechster(stand, setOf(Recht.STANDORT_IMMER, Recht.BENACHRICHTIGUNG)))
        assertEquals(Recht.STANDORT, Einrichtung.naechster(listOf()))
        assertNull(Einrichtung.naechster(List(5) { true }))
        assertTrue(Einrichtung.beimStartZeigen(stand, false))
        assertFalse(Einrichtung.beimStartZeigen(stand, true))
        assertFalse(Einrichtung.beimStartZeigen(List(5) { true }, false))
        assertEquals("3 Rechte fehlen · Privatzone aus · Maximum", Einrichtung.einstellungenKurz(stand, false, "Maximum"))
        // A list shorter than five counts the absent entries as missing.
        assertEquals("1 Recht fehlt · Privatzone an · 100 Hz", Einrichtung.einstellungenKurz(listOf(true, true, true, true), true, "100 Hz"))
        assertEquals("Rechte ✓ · Privatzone an · x", Einrichtung.einstellungenKurz(List(5) { true }, true, "x"))
    }

    @Test
    fun privatzoneUndMessrate() {
        val z = Privatzone(52.0, 13.0, 300.0)
        assertTrue(z.innen(52.0026, 13.0)) // ~289 m
        assertFalse(z.innen(52.0028, 13.0)) // ~311 m
        assertEquals(Messrate.HZ200, Messrate.von("HZ200"))
        // Names match only in exact case; an unknown name or null falls back to MAX.
        assertEquals(Messrate.MAX, Messrate.von("hz100"))
        assertEquals(Messrate.MAX, Messrate.von(null))
    }
}
