/*
 * Keeps acceleration magnitudes from a sliding time window and reports their standard deviation,
 * with running sums updated on each add so that wert needs no rescan.
 */
package de.selviza.roadfeel.core

/**
 * Rüttel-Index.
 *
 * Standardabweichung des Betrags der Beschleunigung über ein Zeitfenster.
 * Höher = stärkeres Rütteln.
 */
class Ruettel(private val fensterNs: Long = 1_000_000_000L) {
    private val zeiten = ArrayDeque<Long>()
    private val werte = ArrayDeque<Double>()
    private var summe = 0.0
    private var summeQ = 0.0

    fun add(tNs: Long, x: Float, y: Float, z: Float) {
        val b = Math.sqrt((x * x + y * y + z * z).toDouble())
        zeiten.addLast(tNs); werte.addLast(b)
        summe += b; summeQ += b * b
        // A sample exactly fensterNs older than tNs stays; only strictly older ones are removed.
        while (zeiten.isNotEmpty() && tNs - zeiten.first() > fensterNs) {
            zeiten.removeFirst()
            val alt = werte.removeFirst()
            summe -= alt; summeQ -= alt * alt
        }
    }

    fun wert(): Double {
        val n = werte.size
        if (n < 2) return 0.0
        val mittel = summe / n
        // Variance is the mean of squares minus the squared mean, clamped at zero because rounding
        // in the running sums can push it below.
        return Math.sqrt(Math.max(0.0, summeQ / n - mittel * mittel))
    }
}
