/*
 * Records a trip as gzip-compressed text lines: accelerometer and gyroscope samples with their
 * sensor timestamps, GPS fixes annotated with GNSS fix quality, and named events such as Bluetooth
 * changes, battery level and resting gravity. All file writes and sensor, location and GNSS
 * callbacks run on one dedicated HandlerThread, so the writer and the per-second counters need no
 * locking. onStartCommand starts the foreground notification and, on the first start only, calls
 * beginnen, which opens the file, registers the listeners and schedules a one-second tick. The
 * tick publishes a Live snapshot through the companion's static StateFlows and refreshes the
 * notification. onDestroy unregisters everything, queues the closing of the file and then
 * schedules the upload.
 */
package de.selviza.roadfeel

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import de.selviza.roadfeel.core.AutoSteuerung
import de.selviza.roadfeel.core.Fahrten
import de.selviza.roadfeel.core.Messrate
import de.selviza.roadfeel.core.Privatzone
import de.selviza.roadfeel.core.Profil
import de.selviza.roadfeel.core.Profile
import de.selviza.roadfeel.core.Ruettel
import de.selviza.roadfeel.core.Stillstand
import de.selviza.roadfeel.core.Zeilen
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.util.Locale
import java.util.concurrent.Executor
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Aufnahme: Beschleunigung + Gyroskop in Sensorzeit, GPS,
 * GNSS-Fixqualität und Ereignisse werden zeilenweise in eine
 * gzip-komprimierte Datei geschrieben. Geschrieben wird in einem eigenen
 * Thread; eine automatisch gestartete Aufnahme kann über verbundene Geräte
 * gestoppt werden.
 */
class AufnahmeDienst : Service(), SensorEventListener, LocationListener {

    /**
     * Main-dispatcher scope for the target-device collector and the auto-stop countdown; it is
     * cancelled first in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val btEmpfang = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the two ACL actions are registered, so any intent that is not a connect is
            // treated as a disconnect.
            val verbunden = intent.action == BluetoothDevice.ACTION_ACL_CONNECTED
            ereignis(if (verbunden) "bt_verbunden" else "bt_getrennt")
        }
    }

    private lateinit var sm: SensorManager
    private lateinit var lm: LocationManager
    private var wakeLock: PowerManager.WakeLock? = null

    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler

    /**
     * Created and closed only on the recording thread; null before the first posted task runs and
     * after closing, which makes every callback that reads it a no-op.
     */
    private var out: BufferedWriter? = null
    private var datei: File? = null
    private var zone: Privatzone? = null
    private var inZone = false
    /**
     * Set once in beginnen; later start commands only adjust the auto state, and onDestroy uses it
     * to decide whether there is anything to tear down.
     */
    private var gestartet = false
    /**
     * Non-null exactly while an auto-stop countdown is pending; AutoSteuerung gets this as its
     * "stop planned" input.
     */
    private var stoppJob: Job? = null

    // Sekundentakt-Zustand, nur im Aufnahme-Thread verändert.
    private var accZahl = 0
    /**
     * Reset after every tick, so the count over one second is shown directly as the sample rate in
     * Hz.
     */
    private var gyroZahl = 0
    private var gpsPunkte = 0
    private var sekunden = 0
    private var letzteGps: Location? = null
    /**
     * Written by the GNSS callback and read in onLocationChanged; both run on the recording thread
     * because the callback executor posts to the same handler.
     */
    private var satsFix: Int? = null
    private var cn0Fix: Float? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        kanal()
        sm = getSystemService(SensorManager::class.java)
        lm = getSystemService(LocationManager::class.java)
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A failed foreground start is captured rather than thrown, so the service can stop itself
        // instead of crashing.
        val vordergrund = runCatching {
            ServiceCompat.startForeground(
                this, NOTIF_ID, meldung(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        }
        // Without a foreground start or fine-location permission nothing is recorded, and
        // START_NOT_STICKY keeps the system from restarting the service.
        if (vordergrund.isFailure || !genehmigt(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // True only when the intent explicitly carries the auto flag; a null intent counts as
        // false here.
        val vomAusloeser = intent?.getBooleanExtra(EXTRA_AUTO, false) == true
        if (!gestartet) {
            // Neustart durch das System (intent == null): die gespeicherte
            // Startart und das laufende Profil werden übernommen.
            val auto = if (intent == null) Einstellungen.autoGestartet(this) else vomAusloeser
            Einstellungen.setAutoGestartet(this, auto)
            // A system restart resumes the profile saved by beginnen; a fresh start leaves
            // neustartMit null, and the device extra from startAuto is passed for the per-device
            // profile mapping.
            val profil = Profile.fuerStart(
                Einstellungen.profile(this), Einstellungen.aktivesProfil(this),
                intent?.getStringExtra(EXTRA_GERAET), Einstellungen.geraeteProfile(this),
                neustartMit = if (intent == null) Einstellungen.laufendesProfil(this) else null,
            )
            // Reason written into the file header: "neustart" for a restart, otherwise the
            // intent's reason, falling back to "hand" for a plain manual start.
            val grund = if (intent == null) "neustart" else intent.getStringExtra(EXTRA_GRUND) ?: "hand"
            beginnen(auto, grund, profil)
        } else if (!vomAusloeser && Einstellungen.autoGestartet(this)) {
            // Hand-Übernahme einer laufenden Auto-Aufnahme: ein geplanter
            // Stopp entfällt, samt Countdown.
            Einstellungen.setAutoGestartet(this, false)
            stoppJob?.cancel()
            stoppJob = null
            _live.value = _live.value.copy(stoppInS = null)
            ereignis("hand_uebernommen")
        }
        // Asks the system to recreate the service after it is killed, which leads to the
        // null-intent branch above.
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun beginnen(auto: Boolean, grund: String, profil: Profil) {
        gestartet = true
        // Stored so that a sticky restart can continue with the same profile.
        Einstellungen.setLaufendesProfil(this, profil.id)
        zone = Einstellungen.privatzone(this)
        // Dedicated high-priority thread that serialises all writes and sensor callbacks.
        val t = HandlerThread("aufnahme", Process.THREAD_PRIORITY_URGENT_DISPLAY)
        t.start()
        thread = t
        handler = Handler(t.looper)

        // A partial wake lock keeps the CPU running with the screen off; it is held until
        // onDestroy.
        wakeLock = getSystemService(PowerManager::class.java).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "roadfeel:aufnahme"
        ).apply { acquire() }

        val start = LocalDateTime.now(Fahrten.BERLIN)
        val f = File(ordner(this), Fahrten.nameFor(start))
        datei = f
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val rate = Einstellungen.messrate(this)
        // The writer is created on the recording thread and queued before any listener is
        // registered. Sensor and location callbacks are delivered to the same looper after this
        // task, so the header is always the first thing in the file.
        handler.post {
            // With syncFlush set to true, each flush of the gzip stream pushes the compressed data
            // to the file. This lets the per-second flush make datei.length() grow while
            // recording.
            val w = BufferedWriter(
                OutputStreamWriter(
                    GZIPOutputStream(FileOutputStream(f), 65536, true), Charsets.UTF_8
                ),
                65536,
            )
            out = w
            kopf(w, auto, grund, acc, gyro, rate.text, profil)
        }
        // A missing sensor is skipped here; the header notes it as absent.
        if (acc != null) sm.registerListener(this, acc, rate.abstandUs, handler)
        if (gyro != null) sm.registerListener(this, gyro, rate.abstandUs, handler)
        runCatching {
            // One fix per 1000 ms with no minimum distance, delivered on the recording thread's
            // looper; a failure is only logged as an event so recording goes on without GPS.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, thread.looper)
        }.onFailure { ereignis("gps_fehler", it.javaClass.simpleName) }
        runCatching {
            // The executor reposts each GNSS status update onto the recording handler so satsFix
            // and cn0Fix are only touched on that thread.
            lm.registerGnssStatusCallback(Executor { handler.post(it) }, gnss)
        }.onFailure { ereignis("gnss_fehler", it.javaClass.simpleName) }

        // Published after all registration so observers see the running state together with the
        // new file name and start time.
        _laeuft.value = true
        _live.value = Live(
            datei = f.name, startMs = System.currentTimeMillis(), auto = auto,
            profil = profil.anzeige(),
        )
        // The first tick runs one second after start and then re-schedules itself.
        handler.postDelayed(sekundenTakt, 1000L)

        // Bluetooth-Verbindungswechsel während der Aufnahme.
        ContextCompat.registerReceiver(
            this, btEmpfang,
            IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            },
            ContextCompat.RECEIVER_EXPORTED,
        )
        scope.launch {
            // Each emitted value counts as "target active" when it is non-empty, and this drives
            // the auto-stop planning.
            Ausloeser.verbunden.collect { zielGewechselt(it.isNotEmpty()) }
        }
    }

    private val sekundenTakt = object : Runnable {
        override fun run() {
            sekunde()
            // Re-posting after the work means ticks drift slightly rather than overlap.
            handler.postDelayed(this, 1000L)
        }
    }

    private fun kopf(
        w: BufferedWriter, auto: Boolean, grund: String,
        acc: Sensor?, gyro: Sensor?, rate: String, profil: Profil,
    ) {
        val jetzt = ZonedDateTime.now(Fahrten.BERLIN)
        // Pairs wall-clock time with the elapsed-realtime nanoseconds that later rows use, so
        // sensor times can be mapped to real time.
        val jetztNs = SystemClock.elapsedRealtimeNanos()
        buildList {
            add(Zeilen.kommentar("roadfeel 0.6.16 (27)"))
            add(Zeilen.kommentar("geraet ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"))
            add(Zeilen.kommentar("start $jetzt, t_ns $jetztNs"))
            add(Zeilen.kommentar("start_art ${if (auto) "auto" else "hand"} ($grund)"))
            add(Zeilen.kommentar("kennung ${Einstellungen.kennung(this@AufnahmeDienst)}"))
            addAll(Zeilen.profilKopf(profil))
            add(Zeilen.kommentar("messrate $rate"))
            add(Zeilen.kommentar("privatzone ${if (zone != null) "an (keine GPS-Punkte darin)" else "aus"}"))
            // One header line per sensor type, 'a' for acceleration and 'g' for gyroscope, either
            // with its properties or as missing.
            for ((typ, s) in listOf('a' to acc, 'g' to gyro)) {
                add(
                    if (s == null) Zeilen.kommentar("sensor $typ fehlt")
                    else Zeilen.kommentar(
                        "sensor $typ ${s.name} / ${s.vendor}, minDelay_us ${s.minDelay}, " +
                            "bereich ${s.maximumRange}, aufloesung ${s.resolution}"
                    )
                )
            }
            addAll(Zeilen.SPALTEN)
            add(Zeilen.kommentar("ereignisse: lage = Schwerkraft x;y;z im Stand (m/s²), akku = Prozent"))
        }.forEach { zeile ->
            w.write(zeile)
            w.newLine()
        }
    }

    override fun onSensorChanged(e: SensorEvent) {
        // Samples that arrive before the writer exists or after it is closed are dropped.
        val w = out ?: return
        when (e.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                w.write(Zeilen.sensor('a', e.timestamp, e.values[0], e.values[1], e.values[2]))
                // Every acceleration sample also feeds the roughness value shown live and the
                // resting-gravity estimate used by the tick.
                ruettel.add(e.timestamp, e.values[0], e.values[1], e.values[2])
                stillstand.add(e.timestamp, e.values[0], e.values[1], e.values[2])
                accZahl++
            }
            Sensor.TYPE_GYROSCOPE -> {
                w.write(Zeilen.sensor('g', e.timestamp, e.values[0], e.values[1], e.values[2]))
                gyroZahl++
            }
            else -> return
        }
        // Reached only for the two handled types; the else branch returns before it, so no empty
        // line is written.
        w.newLine()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private val ruettel = Ruettel()
    private val stillstand = Stillstand()
    /**
     * Zero means no gravity line has been written yet, which the tick reports as lageKalibriert =
     * false.
     */
    private var letzteLageMs = 0L // SystemClock-ms; für den Stillstands-Takt

    override fun onLocationChanged(l: Location) {
        val w = out ?: return
        letzteGps = l
        // Without a configured zone this is false, so every fix is written.
        val drin = zone?.innen(l.latitude, l.longitude) == true
        // An event is written only on a change of state, for example outside → inside writes a
        // single privatzone_rein line.
        if (drin != inZone) {
            inZone = drin
            w.write(Zeilen.ereignis(l.elapsedRealtimeNanos, if (drin) "privatzone_rein" else "privatzone_raus"))
            w.newLine()
        }
        // letzteGps is still updated above, so speed and accuracy stay live inside the zone while
        // no coordinates reach the file.
        if (drin) return // innerhalb: kein Punkt, keine Route-proben
        w.write(Zeilen.gps(
            tNs = l.elapsedRealtimeNanos,
            tUtcMs = l.time,
            lat = l.latitude,
            lon = l.longitude,
            altM = if (l.hasAltitude()) l.altitude else null,
            speedMs = if (l.hasSpeed()) l.speed else null,
            headingDeg = if (l.hasBearing()) l.bearing else null,
            accuracyM = if (l.hasAccuracy()) l.accuracy else null,
            sats = satsFix,
            cn0 = cn0Fix,
            speedAccMs = if (l.hasSpeedAccuracy()) l.speedAccuracyMetersPerSecond else null,
            altAccM = if (l.hasVerticalAccuracy()) l.verticalAccuracyMeters else null,
        ))
        w.newLine()
        // Running total that is not reset by the tick, unlike the sensor counters.
        gpsPunkte++
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onProviderEnabled(provider: String) { ereignis("gps_an") }
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onProviderDisabled(provider: String) { ereignis("gps_aus") }

    private val gnss = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            // Turns the per-satellite used-in-fix flags and C/N0 values into a satellite count and
            // a C/N0 figure that are attached to the next GPS rows.
            val (n, cn0) = Zeilen.fixQualitaet(
                (0 until status.satelliteCount).map { status.usedInFix(it) },
                (0 until status.satelliteCount).map { status.getCn0DbHz(it) },
            )
            satsFix = n
            cn0Fix = cn0
        }
        override fun onStopped() {
            // When GNSS stops, the quality fields go to null so later fixes do not carry stale
            // values.
            satsFix = null
            cn0Fix = null
        }
    }

    private fun sekunde() {
        sekunden++
        val jetztMs = SystemClock.elapsedRealtime()
        val l = letzteGps
        // Stillstand: Schwerkraft-Richtung höchstens ein Mal pro Minute in die Datei.
        val steht = l == null || !l.hasSpeed() || l.speed < 0.5f
        // Limits gravity lines to one per minute. Because letzteLageMs starts at 0, the first
        // standing tick qualifies as soon as elapsed boot time is above one minute.
        if (steht && jetztMs - letzteLageMs > LAGE_ABSTAND_MS) {
            // Nothing is written, and the timer is not advanced, while the estimator has no value
            // yet.
            stillstand.schwerkraft()?.let { (x, y, z) ->
                letzteLageMs = jetztMs
                // Locale.ROOT keeps the decimal point fixed, for example "0.1234;-0.0456;9.8012".
                out?.write(Zeilen.ereignis(SystemClock.elapsedRealtimeNanos(), "lage", "%.4f;%.4f;%.4f".format(Locale.ROOT, x, y, z)))
                out?.newLine()
            }
        }
        // Battery is logged on ticks 1, 61, 121 and so on, which means right after start and then
        // every minute.
        if (sekunden % 60 == 1) {
            val pct = getSystemService(BatteryManager::class.java)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            out?.write(Zeilen.ereignis(SystemClock.elapsedRealtimeNanos(), "akku", pct.toString()))
            out?.newLine()
        }
        // Flushing every second limits what is lost if the process dies; a flush error is ignored
        // so the tick keeps running.
        runCatching { out?.flush() }
        // update() schreibt nur auf den gelesenen Stand: ein zugleich gelöschter Countdown
        // bleibt gelöscht.
        _live.update { alt -> alt.copy(
            accHz = accZahl, gyroHz = gyroZahl, gpsPunkte = gpsPunkte,
            kmh = if (l != null && l.hasSpeed()) l.speed * 3.6 else null,
            genauM = if (l != null && l.hasAccuracy()) l.accuracy else null,
            ruettel = ruettel.wert(),
            bytes = datei?.length() ?: 0L,
            lageKalibriert = letzteLageMs > 0L,
            inPrivatzone = inZone,
        ) }
        // Reset only after the snapshot, so the published value covers exactly the last second.
        accZahl = 0
        gyroZahl = 0
        // Reposting with the same ID updates the existing notification in place; setOnlyAlertOnce
        // keeps this silent.
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, meldung())
    }

    /**
     * Reagiert auf den Wechsel des Zielgeräts: plant bei automatisch
     * gestarteter Aufnahme einen Stopp nach 120 s oder bricht ihn wieder ab.
     */
    internal fun zielGewechselt(zielAktiv: Boolean) {
        // The current start mode is read from settings because a manual takeover in onStartCommand
        // can clear it at any time.
        val auto = Einstellungen.autoGestartet(this)
        when (AutoSteuerung.beiWechsel(zielAktiv, _laeuft.value, auto, stoppJob != null)) {
            AutoSteuerung.Aktion.STOPP_PLANEN -> {
                ereignis("auto_stopp_geplant")
                stoppJob = scope.launch {
                    // The countdown uses elapsed realtime, for example 119 500 ms left shows as
                    // 119 s. Cancelling the job stops it at the next delay, before anything is
                    // stopped.
                    val ende = SystemClock.elapsedRealtime() + AutoSteuerung.NACHLAUF_MS
                    while (SystemClock.elapsedRealtime() < ende) {
                        _live.value = _live.value.copy(
                            stoppInS = ((ende - SystemClock.elapsedRealtime()) / 1000).toInt()
                        )
                        delay(1000)
                    }
                    ereignis("auto_stopp")
                    // The auto flag is cleared before stopping, so a later sticky restart would
                    // not treat the recording as automatic.
                    Einstellungen.setAutoGestartet(this@AufnahmeDienst, false)
                    stopSelf()
                }
            }
            AutoSteuerung.Aktion.STOPP_ABBRECHEN -> {
                stoppJob?.cancel()
                stoppJob = null
                // Clearing stoppInS removes the countdown from the notification and the UI.
                _live.value = _live.value.copy(stoppInS = null)
                ereignis("auto_stopp_abgebrochen")
            }
            else -> Unit
        }
    }

    private fun ereignis(name: String, text: String = "") {
        // Events raised before beginnen, such as an early Bluetooth broadcast, are dropped.
        if (!::handler.isInitialized) return // vor beginnen() gibt es keinen Aufnahme-Thread
        // The timestamp is taken at call time, not when the posted task runs, so it reflects when
        // the event happened.
        val t = SystemClock.elapsedRealtimeNanos()
        handler.post {
            out?.let {
                it.write(Zeilen.ereignis(t, name, text))
                it.newLine()
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        // Cancelling first stops any pending auto-stop countdown and the device collector.
        scope.cancel()
        if (gestartet) {
            runCatching { unregisterReceiver(btEmpfang) }
            // Unregistering the listeners before the final event keeps sample rows from following
            // the "ende" line.
            sm.unregisterListener(this)
            runCatching { lm.removeUpdates(this) }
            runCatching { lm.unregisterGnssStatusCallback(gnss) }
            // Queued before the close task, so "ende" is the last line in the file.
            ereignis("ende")
            // The application context is captured for the upload, which runs after the service may
            // already be gone.
            val app = applicationContext
            handler.post {
                runCatching { out?.close() }
                out = null
                // quitSafely lets the tasks already queued finish, then the loop ends.
                thread.quitSafely()
                // Hochladen erst, wenn die Datei geschlossen ist.
                Upload.planen(app)
            }
            // Released only if still held, so a second release cannot throw.
            wakeLock?.takeIf { it.isHeld }?.release()
        }
        // The companion flows outlive this instance, so they are reset here for observers.
        _laeuft.value = false
        _live.value = _live.value.copy(stoppInS = null)
        super.onDestroy()
    }

    private fun kanal() {
        // Low importance gives a silent, persistent notification; creating an existing channel
        // again is harmless.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Aufnahme", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun meldung(): Notification {
        val l = _live.value
        // Before the first start the notification only shows a starting message, for example 3 145
        // 728 bytes later reads "3.0 MB".
        val text = if (!_laeuft.value) "Startet …" else buildString {
            append("${l.accHz} Hz · ${l.gpsPunkte} GPS · ")
            append("%.1f MB".format(l.bytes / 1048576.0))
            l.stoppInS?.let { append(" · Stopp in $it s") }
        }
        val oeffnen = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(if (l.auto) "RoadFeel (automatisch)" else "RoadFeel")
            .setContentText(text)
            .setContentIntent(oeffnen)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()
    }

    /**
     * Immutable snapshot for the UI and notification, replaced as a whole through copy so readers
     * always see a consistent state.
     */
    data class Live(
        val datei: String = "",
        val startMs: Long = 0,
        val accHz: Int = 0,
        val gyroHz: Int = 0,
        val gpsPunkte: Int = 0,
        val kmh: Double? = null,
        val genauM: Float? = null,
        val ruettel: Double = 0.0,
        val bytes: Long = 0,
        val auto: Boolean = false,
        val stoppInS: Int? = null,
        val lageKalibriert: Boolean = false,
        val inPrivatzone: Boolean = false,
        val profil: String = "",
    )

    companion object {
        private const val CHANNEL = "aufnahme"
        private const val NOTIF_ID = 1
        private const val EXTRA_AUTO = "auto"
        private const val EXTRA_GRUND = "grund"
        private const val EXTRA_GERAET = "geraet"
        private const val LAGE_ABSTAND_MS = 60_000L

        /**
         * Static state shared by all service instances, so screens can observe the recording
         * without binding to the service.
         */
        private val _laeuft = MutableStateFlow(false)
        val laeuft: StateFlow<Boolean> = _laeuft
        private val _live = MutableStateFlow(Live())
        val live: StateFlow<Live> = _live

        /** Ohne erteilte Standortberechtigung startet kein Dienst. */
        fun start(ctx: Context): Boolean {
            // Returns false instead of throwing, which callers can show to the user.
            if (!genehmigt(ctx)) return false
            ContextCompat.startForegroundService(ctx, Intent(ctx, AufnahmeDienst::class.java))
            return true
        }

        fun stop(ctx: Context) =
            ctx.stopService(Intent(ctx, AufnahmeDienst::class.java))

        fun startAuto(ctx: Context, grund: String, geraet: String?) {
            // Unlike start, a missing permission here throws an IllegalStateException.
            check(genehmigt(ctx)) { "Standortrecht fehlt" }
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, AufnahmeDienst::class.java)
                    .putExtra(EXTRA_AUTO, true)
                    .putExtra(EXTRA_GRUND, grund)
                    .putExtra(EXTRA_GERAET, geraet),
            )
        }

        /**
         * Creates the trip folder on every call, so callers never get a path to a missing
         * directory.
         */
        fun ordner(ctx: Context) = File(ctx.filesDir, "fahrten").apply { mkdirs() }

        fun dateien(ctx: Context): List<File> =
            Fahrten.sortiert(ordner(ctx).list()?.toList().orEmpty())
                .map { File(ordner(ctx), it) }

        /**
         * Only fine location is checked; this gate is used both by the starters and by
         * onStartCommand.
         */
        fun genehmigt(ctx: Context) =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }
}
