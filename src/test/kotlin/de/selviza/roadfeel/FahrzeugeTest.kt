/*
 * Adds a car profile through the vehicle dialog, bound to a paired Bluetooth radio, then edits the
 * preset first profile. It checks both the stored profiles and device mappings and the summary
 * texts on screen. BLUETOOTH_CONNECT is granted and the device is paired before launch, so the
 * dialog can offer "Autoradio".
 */
package de.selviza.roadfeel

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import de.selviza.roadfeel.core.Art
import de.selviza.roadfeel.core.Bauart
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class FahrzeugeTest {
    @get:Rule(order = 0) val wirt = Wirt()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Targets the editable field labelled "Name" and replaces its whole text rather than appending
     * to it.
     */
    private fun name(text: String) = compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement(text)

    @Test
    fun fahrzeugMitGeraetAnlegenUndErstesBearbeiten() {
        wirt.eingerichtet()
        wirt.rechte(Manifest.permission.BLUETOOTH_CONNECT)
        wirt.koppeln("AA:BB:CC:DD:EE:01", "Autoradio")
        wirt.starten()

        compose.onNodeWithText("Fahrzeug hinzufügen").performClick()
        compose.onNodeWithText("Auto").performClick()
        compose.onNodeWithText("Sportfahrwerk").performScrollTo().performClick()
        name("Golf")
        compose.onNodeWithText("Autoradio").performScrollTo().performClick()
        compose.onNodeWithText("Fertig").performScrollTo().performClick()
        // Index 1 is read because the preset profile stays at index 0, while the new profile gets
        // id "2".
        val golf = Einstellungen.profile(wirt.app)[1]
        assertEquals(listOf("2", "Golf"), listOf(golf.id, golf.name))
        assertEquals(Art.AUTO to Bauart.SPORT, golf.art to golf.bauart)
        assertEquals(setOf("AA:BB:CC:DD:EE:01"), Einstellungen.autoGeraete(wirt.app))
        assertEquals(mapOf("AA:BB:CC:DD:EE:01" to "2"), Einstellungen.geraeteProfile(wirt.app))
        compose.onNodeWithText("Startet mit Autoradio").assertExists()

        // The preset profile shows question marks for its travel values; choosing Adventure /
        // Enduro fills them in as 210/210 mm.
        compose.onNodeWithText("Motorrad ?, Federweg ?/? mm, Halterung Lenker").performClick()
        compose.onNodeWithText("Adventure / Enduro").performScrollTo().performClick()
        name("Tenere")
        compose.onNodeWithText("Fertig").performScrollTo().performClick()
        compose.onNodeWithText("Tenere, Federweg 210/210 mm, Halterung Lenker").assertExists()
        // Editing keeps the order of the profiles and adds no third one.
        assertEquals(listOf("Tenere", "Golf"), Einstellungen.profile(wirt.app).map { it.name })
    }
}
