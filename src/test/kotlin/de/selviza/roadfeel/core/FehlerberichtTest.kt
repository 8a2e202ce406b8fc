/*
 * Checks the plain-text error report built from Fehlerbericht.Daten. The trip list is cut after
 * FAHRTEN_MAX entries, with a count of the rest, and an empty log gets a placeholder. The file
 * name is derived from a timestamp.
 */
package de.selviza.roadfeel.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FehlerberichtTest {
    private fun daten(fahrten: Int, protokoll: List<String>) = Fehlerbericht.Daten(
        "z", "v", "g", "a", listOf("Standort" to true), listOf("Messrate" to "Maximum"),
        List(fahrten) { Fehlerbericht.Fahrt("f$it", 49_999, it == 0) }, "s", protokoll,
    )

    @Test
    fun langeListeGekuerztUndLeeresProtokoll() {
        val text = Fehlerbericht.text(daten(Fehlerbericht.FAHRTEN_MAX + 2, emptyList()))
        // FAHRTEN_MAX + 2 gives 22 trips, and only the first is marked as transferred, which
        // leaves 21.
        assertTrue(text.contains("Fahrten auf dem Handy: 22, davon nicht übertragen: 21\n"))
        // 49,999 is shown as 0,0 MB, with one decimal and a comma.
        assertTrue(text.contains("  f0  0,0 MB  übertragen\n"))
        assertTrue(text.contains("  f19  0,0 MB  offen\n  … und 2 ältere\n"))
        assertTrue(!text.contains("f20"))
        assertTrue(text.endsWith("Protokoll (neueste zuletzt)\n  noch keine Einträge\n"))
        assertTrue(Fehlerbericht.text(daten(1, listOf("x"))).endsWith("(neueste zuletzt)\n  x\n"))
    }

    @Test
    fun dateiname() {
        assertEquals("roadfeel-bericht-2026-12-17_01-02-03.txt", Fehlerbericht.dateiname(" 2026-12-17 01:02:03 "))
        // Text that is not a timestamp leaves the date part empty.
        assertEquals("roadfeel-bericht-.txt", Fehlerbericht.dateiname("heute"))
    }
}
