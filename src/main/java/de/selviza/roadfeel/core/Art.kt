package de.selviza.roadfeel.core

/** Fahrzeugart: Motorrad oder Auto. Bestimmt Bauart-Wahl und Halterungen. */
enum class Art(val kopf: String, val text: String, val halterungen: List<String>) {
    /**
     * kopf is the key von matches on, so renaming it changes which enum a given name resolves to.
     */
    MOTORRAD("motorrad", "Motorrad", listOf("Lenker", "Tankrucksack", "Jackentasche", "Andere")),
    AUTO("auto", "Auto", listOf("Scheibe", "Lüftung", "Armaturenbrett", "Ablage", "Andere"));

    companion object {
        /** Toleriert unbekannte Werte. Default: Motorrad. */
        fun von(name: String?) = entries.firstOrNull { it.kopf == name } ?: MOTORRAD
    }
}
