/*
 * Checks vehicle profiles: tab-separated encoding and lenient decoding, choosing the profile at
 * trip start, switching vehicle kind and build type, and the set of Bluetooth devices that trigger
 * recording.
 */
package de.selviza.roadfeel.core

import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileRegelnTest {
    private val moto = Profil("1", name = "Tenere", federVorne = "210", federHinten = "200", bauart = Bauart.ADVENTURE)
    private val auto = Profil("2", Art.AUTO, name = "Golf", halterung = "Lüftung", bauart = Bauart.VAN)

    @Test
    fun kodierenUndDekodieren() {
        assertEquals(listOf(moto, auto), Profile.dekodieren(Profile.kodieren(listOf(moto, auto))))
        // The mount sits in the sixth field and the build type in the seventh. Of the two records
        // with ID 2, the first is kept and the later duplicate is dropped.
        val roh = "\tmotorrad\tohne ID\t\t\tLenker\n3\tauto\tkurz\n2\tauto\tX\t\t\tLenker\tnaked\n2\tauto\tdoppelt\t\t\tAblage\t"
        // ohne ID und zu kurz: weg; fremde Halterung und Bauart: ersetzt bzw. weg; doppelte ID: weg.
        assertEquals(listOf(Profil("2", Art.AUTO, name = "X", halterung = "Scheibe")), Profile.dekodieren(roh))
        // Das aus den alten Feldern übernommene Fahrzeug überlebt das nächste Lesen.
        val alt = Profile.ausAlt("Alte", "1", "2", "Jackentasche")
        assertEquals(listOf(alt), Profile.dekodieren(Profile.kodieren(listOf(alt))))
        // With IDs 1 and 2 in use, the new ID is 3.
        assertEquals("3", Profile.neueId(listOf(moto, auto)))
    }

    @Test
    fun fuerStartReihenfolge() {
        val liste = listOf(moto, auto, Profil("3"))
        val zu = mapOf("AA:BB" to "2")
        // A restart profile outranks both the connected device and the given ID.
        assertEquals("3", Profile.fuerStart(liste, "1", "aa:bb", zu, neustartMit = "3").id)
        // Device addresses match the map regardless of case.
        assertEquals("2", Profile.fuerStart(liste, "1", "aa:bb", zu).id)
        assertEquals("1", Profile.fuerStart(liste, "1", "CC:DD", zu).id)
        // An unknown ID with no device gives profile 1, the first in the list.
        assertEquals("1", Profile.fuerStart(liste, "weg", null, zu).id)
        // AA:BB keeps its mapping to profile 2, and the unmapped CC:DD goes to the profile given
        // as second argument; profile 1 gets no entry.
        assertEquals(mapOf("2" to listOf("AA:BB"), "3" to listOf("CC:DD")),
            Profile.geraeteJeProfil(liste, "3", setOf("CC:DD", "AA:BB"), zu))
    }

    @Test
    fun artUndBauartWechseln() {
        assertEquals(Profil("1", Art.AUTO, name = "Tenere", federVorne = "210", federHinten = "200"), moto.mitArt(Art.AUTO))
        assertEquals("Lüftung", auto.mitArt(Art.AUTO).halterung)
        // Federn der alten Bauart folgen der neuen; eigene Federn bleiben.
        val naked = Profil("1").mitBauart(Bauart.ADVENTURE).mitBauart(Bauart.NAKED)
        assertEquals("120" to "120", naked.federVorne to naked.federHinten)
        assertEquals("210" to "200", moto.mitBauart(Bauart.NAKED).let { it.federVorne to it.federHinten })
        // A car gets empty spring fields even for SPORT.
        assertEquals("" to "", auto.mitBauart(Bauart.SPORT).let { it.federVorne to it.federHinten })
    }

    @Test
    fun btAusloeserNimmtNurGewaehlteAuf() {
        val gewaehlt = setOf("AA:BB")
        // An address is added, in upper case, only while the first flag is true and it is among
        // the chosen ones; false removes it.
        assertEquals(setOf("AA:BB"), BtAusloeser.nach(true, "aa:bb", gewaehlt, emptySet()))
        assertEquals(emptySet<String>(), BtAusloeser.nach(false, "aa:bb", gewaehlt, setOf("AA:BB")))
        assertEquals(setOf("X"), BtAusloeser.nach(true, "CC:DD", gewaehlt, setOf("X")))
        // An address that is not chosen, or null, leaves the set unchanged.
        assertEquals(setOf("X"), BtAusloeser.nach(true, null, gewaehlt, setOf("X")))
    }
}
