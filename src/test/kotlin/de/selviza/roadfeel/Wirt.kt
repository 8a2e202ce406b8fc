package de.selviza.roadfeel

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import de.selviza.roadfeel.core.Zielwahl
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

/**
 * Der Teil des Wirts (Android), den Robolectric nicht selbst tut: WorkManager einrichten, Sensoren
 * bereitstellen, angeforderte Dienste wirklich starten und stoppen, Rechte-Dialoge beantworten.
 * Das Übertragungsziel zeigt immer auf loopback (Eigenschaft roadfeel.ziel), nie auf feste Adressen.
 */
class Wirt : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    var dienst: ServiceController<AufnahmeDienst>? = null
    lateinit var activity: MainActivity

    /** Einrichtung und Erstkontakt-Hinweis schon hinter sich. */
    fun eingerichtet() { Einstellungen.setAssistentDurch(app, true); Einstellungen.setHinweisGesehen(app) }

    /** Inhalt der neuesten Fahrtdatei; eine laufende wird nach einer Sekunde (Takt mit flush) gelesen, so weit sie ist. */
    fun zeilen(f: java.io.File = AufnahmeDienst.dateien(app).first()): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        leeren()
        val ein = java.util.zip.GZIPInputStream(f.inputStream())
        val b = java.io.ByteArrayOutputStream()
        val puffer = ByteArray(4096)
        while (true) b.write(puffer, 0, runCatching { ein.read(puffer) }.getOrDefault(-1).takeIf { it >= 0 } ?: break)
        return b.toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() }
    }

    /** Die App starten, wie der Launcher es tut. */
    fun starten(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { s -> s.onActivity { activity = it }; leeren() }

    public override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Einstellungen.setZielwahl(app, Zielwahl.EIGENE)
        Einstellungen.setEigenesZiel(app, System.getProperty("roadfeel.ziel") ?: "http://127.0.0.1:9")
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
    }

    override fun after() { beenden(); leeren() }

    fun rechte(vararg r: String) = shadowOf(app).grantPermissions(*r)

    /** Gestartete und gestoppte Dienste wie Android ausführen (auch nach stopSelf); danach die Looper leeren. */
    fun dienste() {
        leeren()
        val sa = shadowOf(app)
        if (dienst?.let { shadowOf(it.get()).isStoppedBySelf } == true) beenden()
        while (true) {
            val i = sa.nextStartedService ?: break
            val d = dienst ?: Robolectric.buildService(AufnahmeDienst::class.java, i).create().also { dienst = it }
            d.withIntent(i).startCommand(0, 1)
        }
        if (sa.nextStoppedService != null) beenden()
        leeren()
    }

    /** Den Dienst beenden wie Android: erst wenn sein Aufnahme-Thread die Datei geschlossen hat und geendet ist, geht es weiter. */
    private fun beenden() { val t = aufnahme()?.thread; dienst?.destroy(); dienst = null; t?.join(5_000) }

    /** Ein Gerät koppeln, wie Androids Kopplung es tut. */
    fun koppeln(adresse: String, name: String) {
        val a = BluetoothAdapter.getDefaultAdapter()
        val d = a.getRemoteDevice(adresse).also { shadowOf(it).setName(name) }
        shadowOf(a).setBondedDevices(a.bondedDevices + d)
    }

    /** Die ACL-Meldung beim Verbinden oder Trennen senden, wie Android es tut; dann die angefragten Dienste ausführen. */
    fun acl(adresse: String, verbunden: Boolean) {
        val aktion = if (verbunden) BluetoothDevice.ACTION_ACL_CONNECTED else BluetoothDevice.ACTION_ACL_DISCONNECTED
        app.sendBroadcast(Intent(aktion).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(adresse)))
        dienste()
    }

    /** Main-Looper und Aufnahme-Thread abarbeiten lassen. */
    fun leeren() {
        shadowOf(Looper.getMainLooper()).idle()
        aufnahme()?.let { shadowOf(it).idle() }
    }

    private fun aufnahme(): Looper? = ShadowLooper.getAllLoopers().firstOrNull { it.thread.name == "aufnahme" && it.thread.isAlive }

    /** Eine kurze Fahrt: Sensor-Ereignisse und GPS-Punkte, auf dem Aufnahme-Thread zugestellt wie von Android. */
    fun fahren(orte: List<Pair<Double, Double>> = listOf(52.50 to 13.40, 52.51 to 13.41, 52.52 to 13.42)) {
        val sm = app.getSystemService(SensorManager::class.java)
        val h = aufnahme()?.let { Handler(it) }
        for (n in 0 until 20) h?.post {
            val t = SystemClock.elapsedRealtimeNanos() + n * 5_000_000L
            for (typ in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)) shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(typ)).setTimestamp(t)
                    .setValues(floatArrayOf(0.1f * n, 0.2f, 9.81f)).build())
        }
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        for ((i, o) in orte.withIndex()) {
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = o.first; longitude = o.second; time = System.currentTimeMillis() + i * 1000L
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); speed = 10f; accuracy = 4f
            })
            leeren()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        }
        leeren()
    }

    /** Den zuletzt angefragten Rechte-Dialog mit „Erlauben“ beantworten. */
    fun erlauben(a: Activity = activity) {
        val anfrage = shadowOf(a).lastRequestedPermission ?: return
        rechte(*anfrage.requestedPermissions)
        a.onRequestPermissionsResult(anfrage.requestCode, anfrage.requestedPermissions,
            IntArray(anfrage.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Wie Android nach dem Dialog: die nächste Anfrage ist wieder erlaubt.
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(a, false)
        leeren()
    }

    /** Netz ist da: die geplante Übertragung laufen lassen und auf ihr Ende warten. */
    fun hochladen() {
        val wm = WorkManager.getInstance(app)
        val fahrer = WorkManagerTestInitHelper.getTestDriver(app)!!
        fun offen() = wm.getWorkInfosForUniqueWork("upload").get().filter { !it.state.isFinished && !(it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) }
        val ende = System.currentTimeMillis() + 20_000
        // Upload.planen reiht aus einem eigenen Thread ein: erst warten, bis die Arbeit da ist.
        while (offen().isEmpty() && System.currentTimeMillis() < ende) Thread.sleep(20)
        while (System.currentTimeMillis() < ende) {
            val o = offen().ifEmpty { break }
            o.forEach { runCatching { fahrer.setAllConstraintsMet(it.id) } }
            leeren(); Thread.sleep(20)
        }
        leeren()
    }
}
