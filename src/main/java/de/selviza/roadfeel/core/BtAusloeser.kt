package de.selviza.roadfeel.core

/**
 * Reine Zustandslogik für den Bluetooth-Starter-Auslöser.
 */
object BtAusloeser {

    /**
     * Nächster Satz ausgelöster ACL-Adressen (groß normiert).
     * - Keine Adresse: gleicher Satz, egal ob verbunden oder nicht.
     * - Adresse nicht in [gewaehlt]: gleicher Satz.
     * - Verbunden und ausgewählt: Adresse aufnehmen.
     * - Getrennt und ausgewählt: Adresse entfernen.
     */
    fun nach(
        verbunden: Boolean,
        adresse: String?,
        gewaehlt: Set<String>,
        vorher: Set<String>,
    ): Set<String> {
        if (adresse == null) return vorher
        val n = adresse.uppercase()
        // Selection matches ignoring case, and additions and removals use the uppercased form, so
        // "aa:bb" and "AA:BB" act on one entry.
        if (gewaehlt.none { it.equals(n, ignoreCase = true) }) return vorher
        return if (verbunden) vorher + n else vorher - n
    }
}
