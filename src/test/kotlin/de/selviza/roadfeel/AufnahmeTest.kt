/*
 * Drives a manual recording from start to finish through the UI and the real recording service,
 * then inspects the gzip trip file that wirt.zeilen reads back. Each tap on start or stop is
 * followed by wirt.dienste(), because Robolectric only records requested service starts and stops;
 * without that call the service never runs. A second case checks that a missing location
 * permission blocks the start before any service intent is sent.
 */
package de.selviza.roadfeel

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AufnahmeTest {
    @get:Rule(order = 0) val wirt = Wirt()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun fahrtVonHandWirdGeschriebenUndZumHochladenGeplant() {
        wirt.eingerichtet()
        wirt.rechte(Manifest.permission.ACCESS_FINE_LOCATION)
        // The privacy zone sits on the first of the three default points of wirt.fahren, so that
        // point must not reach the file.
        Einstellungen.setPrivatzone(wirt.app, 52.50, 13.40)
        wirt.starten()
        compose.onNodeWithText("Von Hand starten").performClick()
        wirt.dienste()
        wirt.fahren()
        compose.onNodeWithText("GPS-Punkte 2", substring = true).assertExists()
        compose.onNodeWithText("Stopp").performClick()
        wirt.dienste()
        compose.onNodeWithText("Von Hand starten").assertExists()

        val z = wirt.zeilen()
        assertEquals("# roadfeel 0.6.16 (27)", z[0])
        for (kopf in listOf("# start_art hand (hand)", "# kennung ", "# profil 1: Motorrad", "# messrate Maximum", "# privatzone an", "# spalten gps"))
            assertTrue(kopf, z.any { it.startsWith(kopf) })
        // wirt.fahren posts 20 rounds, each sending one accelerometer and one gyroscope event, so
        // exactly 20 "a," lines and 20 "g," lines are expected.
        assertEquals(20, z.count { it.startsWith("a,") })
        assertEquals(20, z.count { it.startsWith("g,") })
        // Der erste Punkt liegt in der Privatzone: nur das Ereignis, kein Punkt.
        assertEquals(listOf("52.51", "52.52"), z.filter { it.startsWith("gps,") }.map { it.split(',')[3] })
        assertTrue(z.any { it.matches(Regex("e,\\d+,privatzone_rein,")) })
        assertTrue(z.any { it.matches(Regex("e,\\d+,privatzone_raus,")) })
        assertTrue(z.last().matches(Regex("e,\\d+,ende,")))
        // Upload.planen reiht aus einem eigenen Thread ein.
        val geplant = { WorkManager.getInstance(wirt.app).getWorkInfosForUniqueWork("upload").get().size }
        // Polls at most 100 times at 50 ms, about 5 s in all, before requiring exactly one entry.
        for (i in 0 until 100) if (geplant() == 0) Thread.sleep(50)
        assertEquals(1, geplant())
    }

    @Test
    fun ohneStandortrechtStartetNichts() {
        wirt.eingerichtet()
        wirt.starten()
        compose.onNodeWithText("Von Hand starten").performClick()
        compose.onNodeWithText("Standortrecht fehlt", substring = true).assertExists()
        assertNull(shadowOf(wirt.app).nextStartedService)
    }
}
