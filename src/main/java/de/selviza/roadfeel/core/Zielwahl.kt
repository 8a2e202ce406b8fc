package de.selviza.roadfeel.core

/**
 * Wohin die Fahrten uebertragen werden.
 */
enum class Zielwahl(val text: String) {
    AUTO("Automatisch (Heimnetz, sonst extern)"),
    HEIM("Nur Heimnetz"),
    EXTERN("Nur extern"),
    EIGENE("Eigene Adresse");

    companion object {
        /** Unbekanntes faellt auf Automatisch zurueck. */
        fun von(name: String?): Zielwahl = entries.find { it.name == name } ?: AUTO
    }
}
