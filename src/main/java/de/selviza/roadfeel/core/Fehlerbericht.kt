package de.selviza.roadfeel.core

/**
 * Baut den lesbaren Fehlerbericht als Klartext.
 *
 * Rein in Kotlin ohne Android-Abhängigkeit: alle Angaben kommen über [Daten] herein.
 */
object Fehlerbericht {

    /** Wie viele Fahrten der Bericht namentlich auflistet (bei langen Listen gekürzt). */
    const val FAHRTEN_MAX = 20

    /** Eine auf dem Handy liegende Fahrt. */
    data class Fahrt(val name: String, val bytes: Long, val uebertragen: Boolean)

    /** Alles, was in den Bericht gehört. */
    data class Daten(
        val zeit: String,
        val version: String,
        val geraet: String,
        val android: String,
        val rechte: List<Pair<String, Boolean>>,
        val einstellungen: List<Pair<String, String>>,
        val fahrten: List<Fahrt>,
        val status: String,
        val protokoll: List<String>,
    )

    /**
     * Dateiname für Abspeichern und Anhängen. [zeit] wird zu einem Kurzstempel (nur Ziffern,
     * Bindestriche und Unterstrich).
     */
    fun dateiname(zeit: String): String {
        /**
         * Every character other than digits, '-' and '_' is dropped, so "12:30:45" becomes
         * "12-30-45"; input with none left yields "roadfeel-bericht-.txt".
         */
        val stempel = zeit.trim().replace(' ', '_').replace(':', '-').filter { it.isDigit() || it == '-' || it == '_' }
        return "roadfeel-bericht-$stempel.txt"
    }

    /** Baut den fertigen Bericht. Reine Funktion der [Daten]. */
    fun text(d: Daten): String = buildString {
        appendLine("RoadFeel – Bericht für die Fehlersuche")
        appendLine("Erstellt: ${d.zeit}")
        appendLine("App: ${d.version} · Gerät: ${d.geraet} · Android ${d.android}")
        appendLine()

        appendLine("Berechtigungen")
        for ((name, erteilt) in d.rechte) {
            // Both markers are six characters wide so the names line up.
            appendLine("  " + (if (erteilt) "ok    " else "FEHLT ") + " $name")
        }
        appendLine()

        appendLine("Einstellungen")
        for ((name, wert) in d.einstellungen) {
            appendLine("  $name: $wert")
        }
        appendLine()

        // Counts over all trips, not only the listed ones.
        val offen = d.fahrten.count { !it.uebertragen }
        appendLine("Fahrten auf dem Handy: ${d.fahrten.size}, davon nicht übertragen: $offen")
        for (f in d.fahrten.take(FAHRTEN_MAX)) {
            appendLine("  ${f.name}  ${mb(f.bytes)} MB  ${if (f.uebertragen) "übertragen" else "offen"}")
        }
        // Only the first FAHRTEN_MAX trips are listed; this line gives how many were left out.
        if (d.fahrten.size > FAHRTEN_MAX) {
            appendLine("  … und ${d.fahrten.size - FAHRTEN_MAX} ältere")
        }
        appendLine()

        appendLine("Übertragung: ${d.status}")
        appendLine()

        appendLine("Protokoll (neueste zuletzt)")
        // Keeps the section from ending bare when nothing was logged.
        if (d.protokoll.isEmpty()) appendLine("  noch keine Einträge")
        for (eintrag in d.protokoll) appendLine("  $eintrag")
    }

    /** Megabyte mit einer Nachkommastelle, gerundet. */
    private fun mb(bytes: Long): String {
        // Decimal megabytes (100,000 bytes per tenth), rounded half up, comma as separator:
        // 1,250,000 bytes gives (1,250,000 + 50,000) / 100,000 = 13, shown as "1,3".
        val zehntel = (bytes + 50_000) / 100_000
        return "${zehntel / 10},${zehntel % 10}"
    }

    /** Die ersten acht Zeichen einer Kennung. */
    fun kurzKennung(kennung: String): String = kennung.take(8)
}
