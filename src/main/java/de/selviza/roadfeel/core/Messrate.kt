package de.selviza.roadfeel.core

/**
 * Messrate als Abstand zwischen Messungen in µs; `0` heißt Maximum.
 * Unbekannte oder fehlende Namen ergeben [MAX]. Reine Kotlin-Logik, keine Android-Abhängigkeit.
 */
enum class Messrate(val abstandUs: Int, val text: String) {
    MAX(0, "Maximum"),
    HZ200(5000, "200 Hz"),   // 200 Hz
    HZ100(10_000, "100 Hz") // 100 Hz
    ;

    companion object {
        /**
         * Exact, case-sensitive match; null or "hz100" gives MAX.
         */
        fun von(name: String?): Messrate = entries.firstOrNull { it.name == name } ?: MAX
    }
}
