/*
 * Seeds two trip files and upload settings, then checks the home list and the saved problem
 * report. The report goes through an ACTION_CREATE_DOCUMENT round trip: the test catches the
 * started intent, registers a ByteArrayOutputStream for a content URI and feeds the result back,
 * so the text can be read without a real document provider. The second case checks that every help
 * section title is shown.
 */
package de.selviza.roadfeel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.selviza.roadfeel.core.Fahrten
import de.selviza.roadfeel.core.Hilfe
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class BerichtTest {
    @get:Rule(order = 0) val wirt = Wirt()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun fahrtenMitHakenUndBerichtWirdGespeichert() {
        val alt = Fahrten.nameFor(LocalDateTime.of(2026, 11, 1, 9, 0))
        val neu = Fahrten.nameFor(LocalDateTime.of(2026, 12, 1, 9, 0))
        // Sizes are shown with one decimal: 1,250,000 bytes appear as 1.3 MB on screen and as 1,3
        // MB in the report, and 10 bytes round to 0.0 MB.
        File(AufnahmeDienst.ordner(wirt.app), alt).writeBytes(ByteArray(1_250_000))
        File(AufnahmeDienst.ordner(wirt.app), neu).writeBytes(ByteArray(10))
        // Only the older file is marked as uploaded, so the test expects one check mark and a
        // count of 1 not uploaded.
        Einstellungen.setHochgeladen(wirt.app, setOf(alt))
        Einstellungen.protokoll(wirt.app, "erste Zeile")
        Einstellungen.protokoll(wirt.app, "zweite Zeile")
        Einstellungen.setUploadStatus(wirt.app, "1 Fahrt(en) übertragen.")
        wirt.eingerichtet()
        wirt.starten()
        compose.onNodeWithText("$alt  1.3 MB").assertExists()
        compose.onNodeWithText("$neu  0.0 MB").assertExists()
        assertEquals(1, compose.onAllNodesWithText("✓").fetchSemanticsNodes().size)

        compose.onNodeWithText("Problem melden").performScrollTo().performClick()
        // This test grants no location permission, so the report must list Standort as missing.
        compose.onNodeWithText("FEHLT  Standort", substring = true).assertExists()
        compose.onNodeWithText("Speichern").performClick()
        val anfrage = shadowOf(wirt.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, anfrage.intent.action)
        assertTrue(anfrage.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("roadfeel-bericht-[0-9_-]+\\.txt")))
        val ziel = Uri.parse("content://dokumente/bericht.txt")
        val aus = ByteArrayOutputStream()
        shadowOf(wirt.app.contentResolver).registerOutputStream(ziel, aus)
        shadowOf(wirt.activity).receiveResult(anfrage.intent, Activity.RESULT_OK, Intent().setData(ziel))
        // Lets queued work on the main looper and the recording thread finish before the stream is
        // read.
        wirt.leeren()
        val text = aus.toString(Charsets.UTF_8)
        for (teil in listOf("App: 0.6.16 (27)", "  FEHLT  Standort\n", "  Ziel: Eigene Adresse\n", "Fahrten auf dem Handy: 2, davon nicht übertragen: 1",
            "  $alt  1,3 MB  übertragen", "Übertragung: ", "1 Fahrt(en) übertragen.")) assertTrue(teil, teil in text)
        // Log lines must appear in the report in the order they were written.
        assertTrue(text.indexOf("erste Zeile") < text.indexOf("zweite Zeile"))
        compose.onNodeWithText("Bericht gespeichert.").assertExists()
    }

    @Test
    fun hilfeZeigtAlleAbschnitte() {
        wirt.eingerichtet()
        wirt.starten()
        compose.onNodeWithText(Hilfe.TITEL).performClick()
        compose.onNodeWithText(Hilfe.KURZ).assertExists()
        for (a in Hilfe.abschnitte(false)) compose.onNodeWithText(a.titel).assertExists()
        compose.onNodeWithText("1. Rechte erlauben").assertExists()
        compose.onNodeWithText("Neue Version: die APK", substring = true).assertExists()
    }
}
