package de.selviza.roadfeel.core

/** Bauart je Art. Der Kopf ist der Schlüssel für [von]. */
enum class Bauart(val kopf: String, val text: String, val art: Art, val vorne: String = "", val hinten: String = "") {
    // Motorrad: Referenzwerte vorne / hinten
    NAKED("naked", "Naked / Sport", Art.MOTORRAD, vorne = "120", hinten = "120"),
    ADVENTURE("adventure", "Adventure / Enduro", Art.MOTORRAD, vorne = "210", hinten = "210"),
    MOTORRAD_ANDERE("andere", "Andere", Art.MOTORRAD),
    // Auto: kein Vorne/Hinten
    NORMAL("normal", "Normales Fahrwerk", Art.AUTO),
    SPORT("sport", "Sportfahrwerk", Art.AUTO),
    VAN("van", "Van / SUV", Art.AUTO);

    companion object {
        /**
         * art and kopf must both match, so a key from one Art yields null for the other, as does a
         * null or unknown name.
         */
        fun von(art: Art, name: String?) = Bauart.entries.firstOrNull { it.art == art && it.kopf == name }
        fun fuer(art: Art) = Bauart.entries.filter { it.art == art }
    }
}
