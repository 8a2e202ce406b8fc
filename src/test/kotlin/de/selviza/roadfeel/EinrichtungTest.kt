/*
 * Walks the first-run wizard through the real MainActivity and checks what it stores. It then
 * checks that the privacy zone and sampling rate chosen in settings end up in the header of the
 * next trip file. hierBinIch sets a last known GPS location, which "Hier wohne ich" takes as the
 * zone centre. Permission dialogs are answered with wirt.erlauben(), which grants the last request
 * and reports the result back to the activity.
 */
package de.selviza.roadfeel

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.selviza.roadfeel.core.Hilfe
import de.selviza.roadfeel.core.Privatzone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class EinrichtungTest {
    @get:Rule(order = 0) val wirt = Wirt()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Scrolls first because the target may lie below the visible 800dp screen.
     */
    private fun tippen(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun hierBinIch() = shadowOf(wirt.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
        LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.1; longitude = 8.7; time = 1 })

    @Test
    fun ersterStartFuehrtDurchDieEinrichtung() {
        hierBinIch()
        val start = wirt.starten()
        compose.onNodeWithText("Einrichtung").assertExists()
        compose.onNodeWithText("Standort").assertExists()
        tippen("Erlauben")
        wirt.erlauben()
        compose.onNodeWithText("Standort „Immer erlauben“").assertExists()
        tippen("Überspringen")
        tippen("Erlauben") // Benachrichtigungen
        wirt.erlauben()
        tippen("Überspringen") // Geräte in der Nähe
        tippen("Überspringen") // Akku
        tippen("Hier wohne ich")
        // In the wizard, the new zone takes the last known location with a radius of 300 m.
        assertEquals(Privatzone(50.1, 8.7, 300.0), Einstellungen.privatzone(wirt.app))
        tippen("Weiter")
        tippen("Nicht teilen, nur auf dem Handy aufzeichnen")
        assertFalse(Einstellungen.zugestimmt(wirt.app))
        assertTrue(Einstellungen.assistentDurch(wirt.app))
        compose.onNodeWithText(Hilfe.KERN, substring = true).assertExists()
        compose.onNodeWithText("Verstanden").performClick()
        // Only the two requests answered with wirt.erlauben read true among the five flags.
        assertEquals(listOf(true, false, true, false, false), rechteStand(wirt.app))

        // Closing the scenario and launching again checks that the finished wizard and the
        // acknowledged hint stay hidden.
        start.close()
        wirt.starten()
        compose.onNodeWithText("Von Hand starten").assertExists()
        compose.onNodeWithText(Hilfe.KERN, substring = true).assertDoesNotExist()
    }

    @Test
    fun privatzoneUndMessrateGehenInDieNaechsteFahrt() {
        hierBinIch()
        wirt.eingerichtet()
        wirt.rechte(Manifest.permission.ACCESS_FINE_LOCATION)
        wirt.starten()
        tippen("Einstellungen")
        // Because fine location is granted, five permissions must not be reported missing; the
        // summary checked further down expects four.
        compose.onNodeWithText("5 Rechte fehlen", substring = true).assertDoesNotExist()
        tippen("Hier wohne ich")
        tippen("500 m")
        tippen("200 Hz")
        compose.onNodeWithText("4 Rechte fehlen · Privatzone an · 200 Hz").assertExists()
        assertEquals(Privatzone(50.1, 8.7, 500.0), Einstellungen.privatzone(wirt.app))
        AufnahmeDienst.start(wirt.app)
        wirt.dienste()
        val kopf = wirt.zeilen()
        assertTrue(kopf.contains("# messrate 200 Hz"))
        assertTrue(kopf.contains("# privatzone an (keine GPS-Punkte darin)"))
        tippen("Privatzone löschen")
        assertEquals(null, Einstellungen.privatzone(wirt.app))
        // Deleting the zone keeps the chosen radius of 500 m.
        assertEquals(500f, Einstellungen.zoneRadius(wirt.app))
    }
}
