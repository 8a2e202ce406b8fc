/*
 * Sends Bluetooth ACL connect and disconnect broadcasts through wirt.acl, which also runs any
 * service that the receiver requests. The outcome is read from AufnahmeDienst's state flows and
 * from the event lines of the trip file. The first case covers device selection, the choice of
 * profile per device, and the 120 s delayed stop together with its cancellation. The second case
 * covers a manual start taking over an auto recording.
 */
package de.selviza.roadfeel

import android.Manifest
import android.os.Looper
import de.selviza.roadfeel.core.Art
import de.selviza.roadfeel.core.Profil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Auto-Start und -Stopp über den Empfänger im Manifest, [Ausloeser] und den echten Dienst. */
@RunWith(RobolectricTestRunner::class)
class AutoStartTest {
    @get:Rule val wirt = Wirt()

    /**
     * Returns the event names as field 2 of each "e," line; for example, "e,123,auto_stopp,"
     * yields auto_stopp.
     */
    private fun ereignisse() = wirt.zeilen().filter { it.startsWith("e,") }.map { it.split(',')[2] }

    @Test
    fun gewaehltesGeraetStartetMitSeinemProfilUndStopptNach120s() {
        wirt.rechte(Manifest.permission.ACCESS_FINE_LOCATION)
        Einstellungen.setProfile(wirt.app, listOf(Profil("1", name = "Tenere"), Profil("2", Art.AUTO, name = "Golf")))
        Einstellungen.setAktivesProfil(wirt.app, "1")
        Einstellungen.setAutoGeraet(wirt.app, "aa:bb:cc:dd:ee:01", "Autoradio", true)
        // The device is stored in lowercase while the broadcasts use uppercase addresses, so the
        // start on EE:01 shows that the match ignores case. Its mapping to profile "2" wins over
        // the active profile "1".
        Einstellungen.setGeraetProfil(wirt.app, "aa:bb:cc:dd:ee:01", "2")

        wirt.acl("AA:BB:CC:DD:EE:02", true) // nicht gewählt
        assertNull(wirt.dienst)
        assertFalse(AufnahmeDienst.laeuft.value)

        wirt.acl("AA:BB:CC:DD:EE:01", true)
        assertTrue(AufnahmeDienst.laeuft.value)
        assertTrue(wirt.zeilen().contains("# profil 2: Auto Golf, Halterung Scheibe"))
        assertTrue(wirt.zeilen().contains("# start_art auto (Autoradio)"))

        wirt.acl("AA:BB:CC:DD:EE:01", false)
        assertEquals(120, AufnahmeDienst.live.value.stoppInS)
        wirt.acl("AA:BB:CC:DD:EE:01", true)
        assertNull(AufnahmeDienst.live.value.stoppInS)
        assertEquals(listOf("auto_stopp_geplant", "auto_stopp_abgebrochen"), ereignisse().filter { it.startsWith("auto_") })

        wirt.acl("AA:BB:CC:DD:EE:01", false)
        // Idling the main looper past 120 s lets the delayed stop fire; wirt.dienste() then
        // carries out the stop that the service requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        wirt.dienste()
        assertFalse(AufnahmeDienst.laeuft.value)
        assertEquals("auto_stopp", ereignisse().last { it.startsWith("auto_") })
    }

    @Test
    fun handstartUebernimmtDieAutoAufnahme() {
        wirt.rechte(Manifest.permission.ACCESS_FINE_LOCATION)
        Einstellungen.setAutoGeraet(wirt.app, "AA:BB:CC:DD:EE:03", "Intercom", true)
        wirt.acl("AA:BB:CC:DD:EE:03", true)
        AufnahmeDienst.start(wirt.app)
        wirt.dienste()
        wirt.acl("AA:BB:CC:DD:EE:03", false)
        assertNull(AufnahmeDienst.live.value.stoppInS)
        assertTrue(ereignisse().contains("hand_uebernommen"))
        assertFalse(ereignisse().contains("auto_stopp_geplant"))

        // Übernahme während eines geplanten Stopps: der Countdown verschwindet.
        AufnahmeDienst.stop(wirt.app)
        wirt.dienste()
        wirt.acl("AA:BB:CC:DD:EE:03", true)
        wirt.acl("AA:BB:CC:DD:EE:03", false)
        // Once the recording is no longer a manual one, a reconnect followed by a disconnect
        // schedules the 120 s stop again, and the manual start below must clear it.
        assertEquals(120, AufnahmeDienst.live.value.stoppInS)
        AufnahmeDienst.start(wirt.app)
        wirt.dienste()
        assertNull(AufnahmeDienst.live.value.stoppInS)
    }
}
