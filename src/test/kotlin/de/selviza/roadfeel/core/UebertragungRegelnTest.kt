/*
 * Checks the upload rules: how a server reply becomes a Stand, and the Content-Range headers for
 * querying and sending parts. It also covers which trip files are open or may be deleted, target
 * URLs and a new participation ID. The last checks are cutting GPS points near start and end, and
 * the compact line encoding.
 */
package de.selviza.roadfeel.core

import de.selviza.roadfeel.core.Uebertragung.Stand
import java.time.LocalDate
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UebertragungRegelnTest {
    @Test
    fun deutenJeAntwort() {
        // For 200 and 201, the returned checksum is compared with the expected one, and a match
        // means done.
        assertEquals(Stand.Fertig, Uebertragung.deuten(200, "s", null, "s", 9))
        assertEquals(Stand.Fehler("Prüfsumme weicht ab"), Uebertragung.deuten(201, "t", null, "s", 9))
        // An offset within the 9-byte end continues from there, for 202 and 409 alike.
        assertEquals(Stand.Weiter(4), Uebertragung.deuten(202, null, 4, "s", 9))
        assertEquals(Stand.Weiter(0), Uebertragung.deuten(409, null, 0, "s", 9))
        assertEquals(Stand.Fehler("HTTP 202"), Uebertragung.deuten(202, null, 10, "s", 9)) // Offset hinter dem Ende
        assertEquals(Stand.Fehler("anderer Inhalt unter diesem Namen"), Uebertragung.deuten(409, null, null, "s", 9))
        // A 400 without details leaves the state unknown, while a 500 is an error even with an
        // offset.
        assertEquals(Stand.Unbekannt, Uebertragung.deuten(400, null, null, "s", 9))
        assertEquals(Stand.Fehler("HTTP 500"), Uebertragung.deuten(500, null, 3, "s", 9))
    }

    @Test
    fun teilBereichReichtNichtHinterDieDatei() {
        assertEquals("bytes */10", Uebertragung.abfrageBereich(10))
        // The end is inclusive, so 4 bytes from 0 are 0-3.
        assertEquals("bytes 0-3/10" to 4L, Uebertragung.teilBereich(0, 10, teil = 4))
        // From 8 only 2 bytes remain, so the part shrinks to 8-9.
        assertEquals("bytes 8-9/10" to 2L, Uebertragung.teilBereich(8, 10, teil = 4))
        assertThrows(IllegalArgumentException::class.java) { Uebertragung.teilBereich(10, 10) }
    }

    @Test
    fun offenZieleUndLoeschen() {
        val alt = "fahrt-2026-01-01_10-00-00.csv.gz"
        val neu = "fahrt-2026-02-01_10-00-00.csv.gz"
        val laeuft = "fahrt-2026-03-01_10-00-00.csv.gz"
        // Only trip files count, the running one is left out, and the result is newest first.
        assertEquals(listOf(neu, alt), Uebertragung.offen(listOf(alt, "x.txt", laeuft, neu), emptySet(), laeuft))
        assertEquals(listOf(alt), Uebertragung.offen(listOf(alt, neu), setOf(neu), null))
        // On 2 March only the January trip is deleted; the 1 March trip stays although it is in
        // the set, and neu is not in the set at all.
        assertEquals(listOf(alt), Uebertragung.zuLoeschen(listOf(alt, neu, laeuft), setOf(alt, laeuft), LocalDate.of(2026, 3, 2)))
        // Spaces and the trailing slash of the base address are dropped before the path is added.
        assertEquals("http://h:1/fahrten/$alt", Uebertragung.ziel(" http://h:1/ ", alt))
        assertEquals("http://h:1/kennung", Uebertragung.loeschZiel("http://h:1/"))
        assertEquals(emptyList<String>(), Uebertragung.ziele(Zielwahl.EIGENE, "ftp://h"))
        assertEquals("Nur Heimnetz", Zielwahl.HEIM.text)
    }

    @Test
    fun neueKennungHat32Hexziffern() {
        // A seeded Random makes the ID repeatable.
        val k = Teilnahme.neueKennung(Random(1))
        assertTrue(k, k.matches(Regex("[0-9a-f]{32}")))
    }

    @Test
    fun anonymisierenSchneidetStartUndEndeAusUndBehaeltDieKennung() {
        fun gps(lat: Double) = Zeilen.gps(1, 2, lat, 13.0, null, null, null, null, null, null, null, null)
        // 0.001° of latitude is about 111 m, so 52.002 and 52.018 lie about 222 m from start and
        // end, while 52.01 is over 1 km from both.
        val ein = listOf("# kennung alt", gps(52.0), gps(52.002), gps(52.01), gps(52.018), gps(52.02))
        val aus = mutableListOf<String>()
        Teilnahme.anonymisieren({ ein.asSequence() }, "neu", { aus += it })
        // The existing kennung comment is kept as it is, and the "neu" passed in is not written.
        assertEquals(listOf("# kennung alt", "# 300 m um Start und Ende ohne GPS-Punkte", gps(52.01)), aus)
    }

    @Test
    fun kompaktZeitAlsAbstandJeTyp() {
        val aus = mutableListOf<String>()
        val k = Kompakt.Kodierer()
        for (z in listOf("# a", "a,1000000,1.23456,-0.0001,2.5000", "g,1500000,1,2,3", "a,3000400,1,2,3,x")) k.zeilen(z) { aus += it }
        // Times are divided by 1,000 and written as the distance from the previous line of the
        // same type: the second a line gives (3,000,400 − 1,000,000) / 1,000 ≈ 2,000, while the
        // first g line stays at 1,500. Values are rounded to three decimals without trailing
        // zeros, and KOPF follows the leading comments.
        assertEquals(listOf("# a", Kompakt.KOPF, "a,1000,1.235,0,2.5", "g,1500,1,2,3", "a,2000,1,2,3,x"), aus)
    }
}
