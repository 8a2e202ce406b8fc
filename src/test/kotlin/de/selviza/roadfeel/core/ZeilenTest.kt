/*
 * Checks the line formats of Zeilen: GPS lines with empty fields for null values, and sensor and
 * event lines. It also checks how these lines pass through Kompakt and Teilnahme.anonymisieren,
 * and the count of fix satellites.
 */
package de.selviza.roadfeel.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ZeilenTest {
    /**
     * Feeds one line to a fresh encoder and keeps the last output, which skips the KOPF line.
     */
    private fun kompakt(z: String) = mutableListOf<String>().also { aus -> Kompakt.Kodierer().zeilen(z) { aus += it } }.last()

    @Test
    fun gpsZeileTraegtLatLonDortWoTeilnahmeSieLiestUndBleibtUnkompakt() {
        val z = Zeilen.gps(tNs = 5, tUtcMs = 7, lat = 52.5, lon = 13.4, altM = null, speedMs = 3f, headingDeg = null,
            accuracyM = 4f, sats = 6, cn0 = null, speedAccMs = null, altAccM = 2f)
        val f = z.split(',')
        assertEquals(listOf(Zeilen.GPS, "5", "7", "52.5", "13.4", "", "3.0", "", "4.0", "6", "", "", "2.0"), f)
        // GPS lines pass through Kompakt unchanged.
        assertEquals(z, kompakt(z))
        // Teilnahme erkennt sie als Ort: der Punkt am Start fällt beim Anonymisieren weg.
        val aus = mutableListOf<String>()
        Teilnahme.anonymisieren({ sequenceOf(Zeilen.kommentar("x"), Zeilen.sensor('a', 1, 0f, 0f, 0f), z) }, "k", { aus += it })
        // Without a kennung comment, one is added after the leading comments, and the lone GPS
        // point is both start and end and is dropped.
        assertEquals(listOf("# x", "# kennung k", "# 300 m um Start und Ende ohne GPS-Punkte", "a,1,0.0,0.0,0.0"), aus)
    }

    @Test
    fun sensorUndEreignisZeilen() {
        // 1,499 becomes 1, and 0.0 becomes 0.
        assertEquals("a,1,0,0.5,0", kompakt(Zeilen.sensor('a', 1_499, 0f, 0.5f, 0f)))
        assertEquals("e,9,lage,1;2;3", Zeilen.ereignis(9, "lage", "1;2;3"))
        // An event without detail keeps its trailing comma.
        assertEquals("e,9,ende,", kompakt(Zeilen.ereignis(9, "ende")))
    }

    @Test
    fun fixQualitaetNurMitSatellitenImFix() {
        // Only satellites in the fix count: two, with mean (20 + 40) / 2 = 30, while the 99 is
        // ignored.
        assertEquals(2 to 30f, Zeilen.fixQualitaet(listOf(true, false, true), listOf(20f, 99f, 40f)))
        val (n, cn0) = Zeilen.fixQualitaet(listOf(false, false), listOf(30f, 31f))
        assertEquals(0, n)
        assertNull(cn0)
    }
}
