package de.selviza.roadfeel

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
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

    private fun acl(adresse: String, verbunden: Boolean) {
        val d: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(adresse)
        val aktion = if (verbunden) BluetoothDevice.ACTION_ACL_CONNECTED else BluetoothDevice.ACTION_ACL_DISCONNECTED
        wirt.app.sendBroadcast(Intent(aktion).putExtra(BluetoothDevice.EXTRA_DEVICE, d))
        wirt.dienste()
    }

    private fun ereignisse() = wirt.zeilen().filter { it.startsWith("e,") }.map { it.split(',')[2] }

    @Test
    fun gewaehltesGeraetStartetMitSeinemProfilUndStopptNach120s() {
        wirt.rechte(Manifest.permission.ACCESS_FINE_LOCATION)
        Einstellungen.setProfile(wirt.app, listOf(Profil("1", name = "Tenere"), Profil("2", Art.AUTO, name = "Golf")))
        Einstellungen.setAktivesProfil(wirt.app, "1")
        Einstellungen.setAutoGeraet(wirt.app, "aa:bb:cc:dd:ee:01", "Autoradio", true)
        Einstellungen.setGeraetProfil(wirt.app, "aa:bb:cc:dd:ee:01", "2")

        acl("AA:BB:CC:DD:EE:02", true) // nicht gewählt
        assertNull(wirt.dienst)
        assertFalse(AufnahmeDienst.laeuft.value)

        acl("AA:BB:CC:DD:EE:01", true)
        assertTrue(AufnahmeDienst.laeuft.value)
        assertTrue(wirt.zeilen().contains("# profil 2: Auto Golf, Halterung Scheibe"))
        assertTrue(wirt.zeilen().contains("# start_art auto (Autoradio)"))

        acl("AA:BB:CC:DD:EE:01", false)
        assertEquals(120, AufnahmeDienst.live.value.stoppInS)
        acl("AA:BB:CC:DD:EE:01", true)
        assertNull(AufnahmeDienst.live.value.stoppInS)
        assertEquals(listOf("auto_stopp_geplant", "auto_stopp_abgebrochen"), ereignisse().filter { it.startsWith("auto_") })

        acl("AA:BB:CC:DD:EE:01", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        wirt.leeren()
        assertTrue(shadowOf(wirt.dienst!!.get()).isStoppedBySelf)
        assertEquals("auto_stopp", ereignisse().last { it.startsWith("auto_") })
    }

    @Test
    fun handstartUebernimmtDieAutoAufnahme() {
        wirt.rechte(Manifest.permission.ACCESS_FINE_LOCATION)
        Einstellungen.setAutoGeraet(wirt.app, "AA:BB:CC:DD:EE:03", "Intercom", true)
        acl("AA:BB:CC:DD:EE:03", true)
        AufnahmeDienst.start(wirt.app)
        wirt.dienste()
        acl("AA:BB:CC:DD:EE:03", false)
        assertNull(AufnahmeDienst.live.value.stoppInS)
        assertTrue(ereignisse().contains("hand_uebernommen"))
        assertFalse(ereignisse().contains("auto_stopp_geplant"))
    }
}
