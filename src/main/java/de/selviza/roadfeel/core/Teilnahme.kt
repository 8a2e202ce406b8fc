package de.selviza.roadfeel.core

import java.security.SecureRandom
import java.util.Random

/** Die Teilnahme an "Straßenzustand teilen": Kennungen, Löschung und das Kürzen um Start und Ende. */
object Teilnahme {

    // Radius um Start und Ende, in dem GPS-Punkte aus der Datei ausgeschnitten werden.
    const val KUERZEN_M = 300.0

    val KENNUNG = Regex("")

    /** Eine neue Kennung aus 16 Zufallsbytes. Der Zufall laesst sich uebergeben. */
    fun neueKennung(zufall: Random = SecureRandom()): String {
        val bytes = ByteArray(16)
        zufall.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Was das Löschen einer Kennung ergibt. @returns (duerfLokalWeg, Meldung).
     *
     * 200 und 404 heissen, dass auf dem Server nichts mehr liegt; 403 ist eine
     * geschuetzte Kennung, die nicht geloescht wird.
     */
    fun loeschErgebnis(code: Int, anzahl: Int): Pair<Boolean, String> = when (code) {
        200 -> true to "Auf dem Server gelöscht: $anzahl Fahrt(en). Ab jetzt gilt eine neue Kennung."
        404 -> true to "Auf dem Server lag nichts zu dieser Kennung. Ab jetzt gilt eine neue Kennung."
        403 -> false to "Diese Kennung ist geschützt und wird nicht gelöscht."
        else -> false to "Löschen hat nicht geklappt (HTTP $code). Später noch einmal versuchen."
    }

    /**
     * Warum diese Auswertung jetzt nicht laufen darf, oder null, wenn es geht.
     */
    fun sperre(zugestimmt: Boolean, privatzone: Boolean): String? = when {
        !zugestimmt -> "„Straßenzustand teilen“ ist aus"
        !privatzone -> "Privatzone fehlt"
        else -> null
    }

    /**
     * Schreibt das bereinigte Abbild der Datei, Zeile fuer Zeile, ohne den Dateiinhalt je
     * komplett im Speicher zu halten.
     *
     * Ausgelassen werden GPS-Punkte, die naeher als [radiusM] an Start oder Ende liegen.
     * Vor der ersten Zeile, die kein Kommentar ist, kommen die Kennung (falls die Datei
     * noch keine hat) und ein Hinweis auf den Radius.
     */
    fun anonymisieren(
        lesen: () -> Sequence<String>,
        kennung: String,
        schreiben: (String) -> Unit,
        radiusM: Double = KUERZEN_M,
    ) {
        // Erste Runde: Start und Ende finden.
        var erster: Pair<Double, Double>? = null
        var letzter: Pair<Double, Double>? = null
        var hatKennung = false
        for (z in lesen()) {
            if (z.startsWith("# kennung ")) hatKennung = true
            ort(z)?.let { p ->
                if (erster == null) erster = p
                letzter = p
            }
        }

        var kopfFertig = false
        for (z in lesen()) {
            if (!kopfFertig && !z.startsWith("#")) {
                if (!hatKennung) schreiben(Zeilen.kommentar("kennung $kennung"))
                schreiben(Zeilen.kommentar("${radiusM.toInt()} m um Start und Ende ohne GPS-Punkte"))
                kopfFertig = true
            }
            val p = ort(z)
            if (p == null || (!nah(radiusM, p, erster) && !nah(radiusM, p, letzter))) {
                schreiben(z)
            }
        }
        // Datei nur mit Kommentarzeilen.
        if (!kopfFertig) {
            if (!hatKennung) schreiben(Zeilen.kommentar("kennung $kennung"))
            schreiben(Zeilen.kommentar("${radiusM.toInt()} m um Start und Ende ohne GPS-Punkte"))
        }
    }

    private fun nah(radiusM: Double, o: Pair<Double, Double>, p: Pair<Double, Double>?): Boolean =
        p != null && Privatzone.abstandM(o.first, o.second, p.first, p.second) < radiusM

    /** Lat/Lon einer GPS-Zeile, sonst null. */
    private fun ort(z: String): Pair<Double, Double>? {
        if (!z.startsWith(Zeilen.GPS + ",")) return null
        val f = z.split(',')
        val lat = f.getOrNull(3)?.toDoubleOrNull() ?: return null
        val lon = f.getOrNull(4)?.toDoubleOrNull() ?: return null
        return lat to lon
    }
}
