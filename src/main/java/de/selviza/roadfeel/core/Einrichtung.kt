package de.selviza.roadfeel.core

/**
 * Einheitliche erste-Start-Einrichtung. Die App führt den Nutzer Kachel für Kachel durch die nötigen
 * Rechte mit klarem Grund und Anleitung. Reines Kotlin ohne Android.
 */
object Einrichtung {

    /** Eine Berechtigung mit Titel und Erklärung. */
    enum class Recht(val titel: String, val warum: String) {
        /**
         * Declaration order is both the tile order and the index into stand, since stand is read
         * by ordinal, so reordering or inserting shifts both.
         */
        STANDORT("Standort", "Für die GPS-Spur jeder Fahrt. Bitte „Genau“ wählen."),
        STANDORT_IMMER(
            "Standort „Immer erlauben“",
            "Damit die Aufnahme auch startet, wenn die App zu ist. Android zeigt das nur in den " +
                "App-Einstellungen: Berechtigungen → Standort → „Immer erlauben“.",
        ),
        BENACHRICHTIGUNG("Benachrichtigungen", "Zeigt während der Fahrt, dass aufgezeichnet wird."),
        BLUETOOTH("Geräte in der Nähe", "Damit RoadFeel merkt, wann sich dein Intercom oder Autoradio verbindet."),
        AKKU(
            "Akku nicht einschränken",
            "Sonst beendet Android die Aufnahme im Hintergrund. Samsung zusätzlich: " +
                "Einstellungen → Apps → RoadFeel → Akku → „Nicht eingeschränkt“.",
        ),
    }

    /**
     * Nächstes Recht, das noch fehlt und nicht übersprungen wurde. [stand][i] = Recht i bereits erteilt.
     * Fortschritt entsteht durch Erteilen/Überspringen. Null = Einrichtung abgeschlossen.
     */
    fun naechster(stand: List<Boolean>, uebersprungen: Set<Recht> = emptySet()): Recht? =
        Recht.entries.firstOrNull { !stand.getOrElse(it.ordinal) { false } && it !in uebersprungen }

    /**
     * Soll die Einrichtung beim Start gezeigt werden? Nur wenn sie noch nicht [durchlaufen] wurde
     * und noch ein Recht nicht erteilt ist.
     */
    fun beimStartZeigen(stand: List<Boolean>, durchlaufen: Boolean): Boolean =
        !durchlaufen && naechster(stand) != null

    /** Kurze Status-Zeile fürs Einstellungsmenü: wie viele Rechte fehlen, Privatzone und Messrate. */
    fun einstellungenKurz(stand: List<Boolean>, privatzoneAn: Boolean, messrate: String): String {
        // Positions missing from a short stand count as not granted, and skipped rights still
        // count as missing here.
        val fehlen = Recht.entries.count { !stand.getOrElse(it.ordinal) { false } }
        // With stand [true, false, true] and five rights, three are missing, giving "3 Rechte
        // fehlen".
        val rechte = when (fehlen) {
            0 -> "Rechte ✓"
            1 -> "1 Recht fehlt"
            else -> "$fehlen Rechte fehlen"
        }
        return "$rechte · Privatzone ${if (privatzoneAn) "an" else "aus"} · $messrate"
    }
}
