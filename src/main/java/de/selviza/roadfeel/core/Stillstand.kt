package de.selviza.roadfeel.core

/**
 * Steht das Gerät? Dann ist die Schwerkraft allein zu lesen.
 *
 * Stillstand gilt, wenn im Zeitfenster der Betrag der Beschleunigung kaum
 * streut und nahe der Erdbeschleunigung liegt; der Mittelwert der Achsen
 * gibt dann die Richtung der Schwerkraft.
 */
class Stillstand(
    private val fensterNs: Long = 2_000_000_000L,
    private val maxStreuung: Double = 0.3,   // σ des Betrags in m/s², darüber: Bewegung
) {
    private val t = ArrayDeque<Long>()
    private val v = ArrayDeque<FloatArray>()   // x, y, z, Betrag
    private var sx = 0.0; private var sy = 0.0; private var sz = 0.0
    private var sb = 0.0; private var sbq = 0.0

    fun add(tNs: Long, x: Float, y: Float, z: Float) {
        val b = Math.sqrt((x * x + y * y + z * z).toDouble())
        t.addLast(tNs); v.addLast(floatArrayOf(x, y, z, b.toFloat()))
        sx += x; sy += y; sz += z; sb += b; sbq += b * b
        while (t.size > 1 && tNs - t.first() > fensterNs) {
            t.removeFirst(); val a = v.removeFirst()
            sx -= a[0]; sy -= a[1]; sz -= a[2]; sb -= a[3]; sbq -= a[3].toDouble() * a[3]
        }
    }

    /**
     * Mittlerer Beschleunigungsvektor (≈ Schwerkraft), falls das Gerät steht;
     * sonst null.
     */
    fun schwerkraft(): DoubleArray? {
        val n = v.size
        if (n < 10 || t.last() - t.first() < fensterNs * 9 / 10) return null
        val m = sb / n
        val sigma = Math.sqrt(Math.max(0.0, sbq / n - m * m))
        if (sigma > maxStreuung || m < 8.0 || m > 11.6) return null
        return doubleArrayOf(sx / n, sy / n, sz / n)
    }
}
