package de.selviza.roadfeel.core

import java.util.Locale

/**
 * Kompaktdarstellung der Messzeilen: bei a/g-Zeilen wird die Zeitspalte zum Abstand in µs
 * zur vorigen Zeile desselben Typs, die drei Messwerte werden auf 3 Nachkommastellen
 * gerundet (überschüssige Nullen weg). Alle anderen Zeilen bleiben unverändert.
 */
object Kompakt {

    const val KOPF = "# format kompakt1 (a/g: Zeit als Abstand in \u00b5s zur vorigen Zeile desselben Typs, Werte auf 3 Stellen)"

    /** Rundet einen Wert auf 3 Nachkommastellen und entfernt überschüssige Nullen.
     * Was keine Zahl ist, bleibt unverändert. */
    fun zahl(w: String): String {
        val v = w.toDoubleOrNull() ?: return w
        // Locale.ROOT keeps '.' as separator; "2.5000" becomes "2.5", "3.000" becomes "3".
        val rund = String.format(Locale.ROOT, "%.3f", v).trimEnd('0').trimEnd('.')
        // "-0.0001" rounds to "-0", shown as "0".
        return rund.ifEmpty { "0" }.let { if (it == "-0") "0" else it }
    }

    /** Kodiert zeilenweise. [schreiben] nimmt jede Ausgabezeile entgegen. Hält den
     * Zustand (Kopf geschrieben, letzte Zeit je Typ) für eine fortlaufende Zeilenfolge. */
    class Kodierer {
        private var kopfFertig = false
        /**
         * Both types start at 0, so the first line of each type carries its absolute time in µs.
         */
        private val vor = mutableMapOf('a' to 0L, 'g' to 0L)

        fun zeilen(z: String, schreiben: (String) -> Unit) {
            // Kommentarzeilen gehen unverändert durch; vor der ersten anderen Zeile
            // kommt einmal der Kopf.
            if (z.startsWith("#")) { schreiben(z); return }
            if (!kopfFertig) { schreiben(KOPF); kopfFertig = true }
            val erstesZeichen = z.firstOrNull()
            val feld = z.split(',')
            val ns = feld.getOrNull(1)?.toLongOrNull()
            // Only a single-letter 'a' or 'g' field, at least five fields and an integer time are
            // rewritten; anything else passes unchanged, still after the header.
            if (erstesZeichen == null || erstesZeichen !in vor || feld.size < 5
                || feld[0].length != 1 || ns == null
            ) {
                schreiben(z); return
            }
            // Rounds to the nearest µs (1,234,567 ns gives 1235). Deltas are taken between rounded
            // values, so summing them back gives each rounded time without drift.
            val us = (ns + 500) / 1000
            val delta = us - vor.getValue(erstesZeichen)
            vor[erstesZeichen] = us
            // Zeit in ns wird zum Abstand in µs; die drei Messwerte werden gerundet,
            // weitere Felder bleiben wie sie sind.
            val kopf = listOf(feld[0], delta.toString())
            val rest = feld.subList(2, 5).map(::zahl) + feld.drop(5)
            schreiben((kopf + rest).joinToString(","))
        }
    }
}
