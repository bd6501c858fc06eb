/*
 * Phone screen: it discovers TVs over NSD, keeps them in naydeny, lets the user pick one and
 * streams a chosen document to that TV's /upload. Discovery starts in onCreate and stops in
 * onDestroy, and each found service is resolved by a ServiceResolveListener that gets this
 * activity. While the screen is resumed, OtmetkaTask is posted on ui, and proverkaSvyazi together
 * with tvSvobodno feed the status line that obnovit redraws. A send goes through Dostup.pustit
 * before the system picker opens; the picked Uri returns in onActivityResult, and poslat uploads
 * it on a background thread, posting progress and the final answer back to the main thread.
 */
package com.melvivel.flashka

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.melvivel.dverka.Brand
import com.melvivel.dverka.DverkaService
import com.melvivel.dverka.Tv
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Телефон: находит телевизоры по NSD, отмечается у выбранного каждые 2 с
 * ([OtmetkaTask]) и отправляет ему файл через ворота допуска ([Dostup]).
 */
class MainActivity : Activity() {

    /**
     * As a data class it compares by value, so t == target matches on name, host and port, not on
     * identity.
     */
    data class TvTarget(val name: String, val host: String, val port: Int)

    /**
     * Main-thread handler; OtmetkaTask is posted and removed through it, and poslat posts UI
     * updates through it.
     */
    val ui = Handler(Looper.getMainLooper())
    /** Найденные телевизоры по имени. */
    val naydeny = LinkedHashMap<String, TvTarget>()
    /**
     * Volatile so that a write from vybrat on the main thread is seen by other threads that read
     * it.
     */
    @Volatile var target: TvTarget? = null
    /** Первый найденный телевизор выбирается сам. */
    var radarSam = true
    /** Свободно на телевизоре, байт, по последнему пингу. */
    @Volatile var tvSvobodno: Long? = null
    // связь с выбранным телевизором: null — ещё не проверена
    private var svyaz: Boolean? = null

    /**
     * OtmetkaTask gets this activity and is posted as a Runnable in onResume.
     */
    private val otmetka = OtmetkaTask(this)
    /**
     * Both nsd and poisk are set only when discoverServices succeeds, so onDestroy stops discovery
     * only if it actually started.
     */
    private var nsd: NsdManager? = null
    private var poisk: NsdManager.DiscoveryListener? = null

    private lateinit var spisok: LinearLayout
    private lateinit var vybran: TextView
    private lateinit var proba: TextView
    private lateinit var fleshka: FleshkaView
    private lateinit var otpravit: TextView
    private lateinit var soobshchenie: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        fun dp(x: Int) = (x * d).toInt()
        val koren = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(24))
        }
        koren.addView(TextView(this).apply {
            text = "WiFi-флешка\nфайлы с телефона — на телевизор"
            textSize = 22f
            setTextColor(0xFFFFFFFF.toInt())
            background = KosayaShapka(28 * d)
            setPadding(dp(24), dp(28), dp(24), dp(48))
        })
        val telo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        koren.addView(telo)
        fun tekst(razmer: Float, cvet: Int) = TextView(this).apply {
            textSize = razmer; setTextColor(cvet); setPadding(0, dp(8), 0, dp(8))
        }
        telo.addView(tekst(16f, Tv.SERYY_SV).apply { text = "Телевизоры рядом:" })
        spisok = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        telo.addView(spisok)
        vybran = tekst(18f, 0xFFFFFFFF.toInt())
        telo.addView(vybran)
        proba = tekst(16f, Tv.MINT).apply { setOnClickListener { Dostup.otkrytOplatu?.invoke(this@MainActivity) } }
        telo.addView(proba)
        fleshka = FleshkaView(this)
        telo.addView(fleshka, LinearLayout.LayoutParams(dp(90), dp(150)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(12)
        })
        otpravit = Tv.knopka(this, "Отправить файл") { otpravitFayl() }.apply { gravity = Gravity.CENTER }
        telo.addView(otpravit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56))
            .apply { topMargin = dp(16) })
        soobshchenie = tekst(16f, 0xFFFFFFFF.toInt())
        telo.addView(soobshchenie)
        setContentView(ScrollView(this).apply {
            background = Brand.ananasBackground(); isFillViewport = true; addView(koren)
        })

        Dostup.privetstvie?.invoke(this)
        iskat()
        obnovit()
    }

    override fun onResume() {
        super.onResume()
        ui.post(otmetka)
        Dostup.proveritSeichas?.invoke()
    }

    override fun onPause() {
        ui.removeCallbacks(otmetka)
        super.onPause()
    }

    override fun onDestroy() {
        // Any exception from stopServiceDiscovery is swallowed.
        poisk?.let { l -> runCatching { nsd?.stopServiceDiscovery(l) } }
        super.onDestroy()
    }

    /** Поиск телевизоров: каждый найденный разрешается в адрес и порт. */
    private fun iskat() {
        // Without an NsdManager the method returns quietly, and the list keeps showing the
        // searching text.
        val m = getSystemService(NSD_SERVICE) as? NsdManager ?: return
        val l = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(s: NsdServiceInfo) {
                // An exception from resolveService is swallowed, so a failed resolve just leaves
                // that service out.
                runCatching { m.resolveService(s, ServiceResolveListener(this@MainActivity)) }
            }
            override fun onServiceLost(s: NsdServiceInfo) {}
            override fun onDiscoveryStarted(tip: String) {}
            override fun onDiscoveryStopped(tip: String) {}
            override fun onStartDiscoveryFailed(tip: String, kod: Int) {}
            override fun onStopDiscoveryFailed(tip: String, kod: Int) {}
        }
        // On failure nsd and poisk stay null.
        runCatching { m.discoverServices(DverkaService.NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l) }
            .onSuccess { nsd = m; poisk = l }
    }

    /**
     * Selecting a TV resets svyaz and tvSvobodno to null, so the status shows the checking text
     * until a ping for this target comes back; sam chooses between the auto-selected message and
     * an empty message.
     */
    fun vybrat(t: TvTarget, sam: Boolean) {
        target = t
        svyaz = null
        tvSvobodno = null
        soobshchenie.text = if (sam) "Телевизор «${t.name}» выбран сам" else ""
        obnovit()
    }

    /** Имя телефона, которое покажет телевизор. */
    fun moeImya(): String = Build.MODEL

    /** Связь с телевизором по итогу пинга. */
    fun proverkaSvyazi(t: TvTarget, ok: Boolean) {
        // Ping results for a TV that is no longer selected are ignored.
        if (t != target) return
        svyaz = ok
        obnovit()
    }

    fun obnovitProbu() {
        // Only a null result hides the label; an empty string keeps it visible but blank.
        val n = Dostup.nadpis?.invoke()
        proba.text = n ?: ""
        proba.visibility = if (n == null) TextView.GONE else TextView.VISIBLE
    }

    fun obnovit() {
        spisok.removeAllViews()
        if (naydeny.isEmpty()) spisok.addView(TextView(this).apply {
            text = "Ищу телевизоры в этой сети Wi-Fi…"
            setTextColor(Tv.SERYY_SV)
        })
        for (t in naydeny.values) {
            // The selected TV gets a check-mark prefix, and tapping any entry selects it with sam
            // = false.
            spisok.addView(Tv.knopka(this, (if (t == target) "✔ " else "") + t.name, Tv.SINIY, 18f) {
                vybrat(t, false)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (48 * resources.displayMetrics.density).toInt()).apply { bottomMargin = 8 })
        }
        val t = target
        // The status line has three states: null means checking, false means no link and true
        // means on link.
        vybran.text = if (t == null) "Телевизор не выбран" else "Телевизор: ${t.name}\n" + when (svyaz) {
            null -> "проверяю связь…"
            false -> "нет связи"
            // Free space is shown only when it is not negative, in decimal GB: 12_345_678_901
            // bytes gives "12.3"; format uses the default locale, so the decimal separator can be
            // a comma.
            true -> "на связи" + (tvSvobodno?.takeIf { it >= 0 }
                ?.let { " · свободно %.1f ГБ".format(it / 1e9) } ?: "")
        }
        // The lock only changes the label and alpha; the button stays clickable, and the real gate
        // is Dostup.pustit in otpravitFayl.
        val blok = Dostup.blok()
        otpravit.text = if (blok) "🔒 Отправить файл" else "Отправить файл"
        otpravit.alpha = if (blok) 0.6f else 1f
        obnovitProbu()
    }

    private fun otpravitFayl() {
        if (target == null) {
            soobshchenie.text = "Сначала выберите телевизор"
            return
        }
        // Dostup.pustit gets the picker launch as a lambda and decides whether it runs.
        Dostup.pustit(this) {
            // Any openable document type can be picked; the result comes back with request code
            // VYBOR_FAYLA.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), VYBOR_FAYLA)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(kod: Int, itog: Int, data: Intent?) {
        val uri = data?.data
        val t = target
        // target is read again here, so if the user switched TV while the picker was open, the
        // file goes to the current one; a cancel or no target does nothing.
        if (kod != VYBOR_FAYLA || itog != RESULT_OK || uri == null || t == null) return
        poslat(t, uri)
    }

    /** Файл потоком на /upload выбранного телевизора; флешка наполняется по отправленному. */
    private fun poslat(t: TvTarget, uri: Uri) {
        // The name comes from DISPLAY_NAME, then the last path segment, then "файл"; an exception
        // from the query counts as null.
        val imya = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "файл"
        // The length comes from the asset descriptor, and -1 when it can't be read; it picks the
        // streaming mode below.
        val dlina = runCatching { contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }
            .getOrNull() ?: -1L
        soobshchenie.text = "Отправляю «$imya»…"
        // Empties the flashka view before a new send.
        fleshka.setUroven(0f, false)
        Thread {
            val otvet = runCatching {
                // The name is URL-encoded into the query; the service test shows the TV turning
                // "../секрет?.txt" into "_секрет_.txt".
                val c = URL("http://${t.host}:${t.port}/upload?name=" + URLEncoder.encode(imya, "UTF-8"))
                    .openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.doOutput = true
                c.connectTimeout = 5000
                // Per the service test, an upload without this header gets 404.
                c.setRequestProperty(Klyuch.HEADER, Klyuch.ZNACHENIE)
                c.setRequestProperty("Content-Type", "application/octet-stream")
                // A known length sends an exact Content-Length, and the TV answers 400 when fewer
                // bytes arrive; an unknown length uses 64 KiB chunks.
                if (dlina >= 0) c.setFixedLengthStreamingMode(dlina) else c.setChunkedStreamingMode(64 * 1024)
                // отказ телевизора может оборвать запись — тогда читается его ответ
                runCatching {
                    // This inner runCatching swallows a failed write, including a null stream, so
                    // the code still goes on to read the TV's status and body.
                    contentResolver.openInputStream(uri)!!.use { vkhod ->
                        c.outputStream.use { vykhod ->
                            val bufer = ByteArray(64 * 1024)
                            var poslano = 0L
                            while (true) {
                                val n = vkhod.read(bufer)
                                if (n < 0) break
                                vykhod.write(bufer, 0, n)
                                poslano += n
                                // The fraction is computed every pass but posted only when dlina >
                                // 0, for example 3 MiB of 6 MiB gives 0.5; each iteration's val is
                                // captured separately by its posted lambda.
                                val uroven = poslano.toFloat() / dlina
                                if (dlina > 0) ui.post { fleshka.setUroven(uroven, false) }
                            }
                        }
                    }
                }
                val kod = c.responseCode
                // Status below 400 reads inputStream, otherwise errorStream, which may be null and
                // then becomes empty text.
                val tekst = (if (kod < 400) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                c.disconnect()
                // An empty body falls back to a message that includes the status code.
                tekst.ifEmpty { "Телевизор ответил кодом $kod" }
            }.getOrElse { "Не отправилось: ${it.message}" }
            // The text is set on the main thread through ui.
            ui.post { soobshchenie.text = otvet }
        }.start()
    }

    companion object {
        private const val VYBOR_FAYLA = 1
    }
}
