package de.selviza.roadfeel.core

/**
 * Privatzone: Kreis mit Radius [radiusM] Metern um einen Punkt.
 */
data class Privatzone(
    val lat: Double,
    val lon: Double,
    val radiusM: Double,
) {
    fun innen(lat: Double, lon: Double): Boolean =
        abstandM(this.lat, this.lon, lat, lon) <= radiusM

    companion object {
        /** Standardradius in Metern. */
        const val STANDARD_RADIUS_M = 300.0

        /** Entfernung in Metern zwischen zwei Punkten (Haversine). */
        fun abstandM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val R = 6_371_000.0
            val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
            val dp = p2 - p1; val dl = Math.toRadians(lon2 - lon1)
            val a = Math.sin(dp / 2) * Math.sin(dp / 2) +
                Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2)
            return 2 * R * Math.asin(Math.sqrt(a.coerceIn(0.0, 1.0)))
        }
    }
}
