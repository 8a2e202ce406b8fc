package de.selviza.roadfeel.core

/**
 * Ein Profil: ein Fahrzeug mit Federweg und Handyhalterung.
 */
data class Profil(
    val id: String,
    val art: Art = Art.MOTORRAD,
    val name: String = "",
    /** Federweg vorne in mm, als Text. */
    val federVorne: String = "",
    val federHinten: String = "",
    /** einer aus [Art.halterungen] der Art */
    val halterung: String = art.halterungen.first(),
    /** Die gewählte Bauart, falls vorhanden. */
    val bauart: Bauart? = null,
) {
    /**
     * Beschreibung des Profils als Satz; leere Felder werden zu Fragezeichen.
     */
    fun text(): String = when (art) {
        Art.MOTORRAD ->
            "${name.ifBlank { "Motorrad ?" }}, Federweg ${federVorne.ifBlank { "?" }}/" +
                "${federHinten.ifBlank { "?" }} mm, Halterung $halterung"
        Art.AUTO ->
            // Beim Auto werden keine Federwege genannt.
            "Auto ${name.ifBlank { "?" }}, Halterung $halterung"
    }

    /** Kurzform: der Name, oder ohne Namen der Text der Art. */
    fun anzeige(): String = name.ifBlank { art.text }

    /**
     * Die Art wechseln. Eine Halterung, die zu der neuen
     * nicht paßt, wird durch die erste der neuen ersetzt.
     * Eine Bauart, die zu einer anderen Art gehört, fällt weg.
     */
    fun mitArt(neu: Art): Profil = copy(
        art = neu,
        halterung = if (halterung in neu.halterungen) halterung
            else neu.halterungen.first(),
        bauart = bauart?.takeIf { it.art == neu },
    )

    /**
     * Eine Bauart übernehmen — oder vergessen: null nimmt den Namen,
     * die Federn bleiben.
     *
     * Die Federwege der Bauart werden nur übernommen, wenn noch keine
     * Federn eingetragen sind oder sie genau der bisherigen Bauart
     * entsprechen, und nur für Motorräder.
     */
    fun mitBauart(neu: Bauart?): Profil {
        val uebernehmen = federVorne.isBlank() && federHinten.isBlank() ||
            bauart?.let { federVorne == it.vorne && federHinten == it.hinten } == true
        return if (uebernehmen && neu != null && neu.art == Art.MOTORRAD)
            copy(bauart = neu, federVorne = neu.vorne, federHinten = neu.hinten)
        else
            copy(bauart = neu)
    }
}
