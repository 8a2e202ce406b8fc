/*
 * Holds the fixed colours for the app's sections; two sections reuse other colour values instead
 * of defining their own.
 */
package de.selviza.roadfeel

import androidx.compose.ui.graphics.Color

/** Farben der Abschnitte. */
object Sektion {
    val Fahrt = Color(0xFFFFC23D)
    val Fahrzeuge = Color(0xFF4FD1C5)
    val Fahrten = Color(0xFF7AA7FF)
    val Ablauf = Color(0xFFFFC23D)      // gleiche Farbe wie Fahrt
    val Rechte = Gruen
    val Upload = Color(0xFFB49BFF)
    val Privat = Color(0xFF7BD88F)
    val Messrate = Color(0xFFFF9F5A)
    val Einstellungen = Color(0xFFA9B4C4)
}
