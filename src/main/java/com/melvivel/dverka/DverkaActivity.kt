/*
 * Builds the TV's main screen in code, with a radar, a status line, an optional caption and an
 * exit button on the left and a scrollable list of received files on the right. onCreate calls
 * Vyhod.vernutsya, starts DverkaService and invokes the optional TvDostup.privetstvie hook before
 * it builds any views. While the screen is resumed, proverka polls Svyaz.kto() once a second on
 * the main looper and updates radar.naSvyazi and the status text, and onPause cancels it. onResume
 * rebuilds both the file list and the caption, so files that arrived while the screen was paused
 * show up on return.
 */
package com.melvivel.dverka

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Главный экран телевизора: поднимает дверку, показывает, на связи ли телефон,
 * и принятые файлы; «Выход» выключает приём.
 */
class DverkaActivity : Activity() {

    /**
     * Main-looper handler, so proverka can touch views directly; the same handler is used to
     * cancel it in onPause.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * These four are assigned only in onCreate, and proverka and obnovitFayly use them, which is
     * safe only because both first run from onResume.
     */
    private lateinit var radar: TvRadar
    private lateinit var kto: TextView
    private lateinit var nadpis: TextView
    private lateinit var spisok: LinearLayout

    // раз в секунду — кто на связи
    private val proverka = object : Runnable {
        override fun run() {
            val imya = Svyaz.kto()
            radar.naSvyazi = imya != null
            kto.text = if (imya != null) "На связи: телефон «$imya»" else "Жду телефон с WiFi-флешкой…"
            // The runnable reschedules itself, so one posted chain keeps running until
            // removeCallbacks stops it.
            ui.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opening the screen calls Vyhod.vernutsya, which undoes an earlier Vyhod.vyyti from the
        // exit button.
        Vyhod.vernutsya(this)
        DverkaService.start(this)
        TvDostup.privetstvie?.invoke(this)

        val d = resources.displayMetrics.density
        // Converts dp to px, truncating: at density 2.0, dp(48) gives 96 px.
        fun dp(x: Int) = (x * d).toInt()
        val koren = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = Brand.ananasBackground()
            setPadding(dp(48), dp(32), dp(48), dp(32))
        }
        val levo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        radar = TvRadar(this)
        levo.addView(radar, LinearLayout.LayoutParams(dp(220), dp(220)))
        kto = TextView(this).apply { textSize = 20f; setTextColor(0xFFFFFFFF.toInt()); setPadding(0, dp(16), 0, dp(16)) }
        levo.addView(kto)
        nadpis = TextView(this).apply {
            textSize = 18f; setTextColor(Tv.MINT); isFocusable = true
            // Clicking forwards to an optional hook; if the hook is null, the click does nothing.
            setOnClickListener { TvDostup.otkrytOplatu?.invoke(this@DverkaActivity) }
        }
        levo.addView(nadpis)
        // Exit calls Vyhod.vyyti before finish; the test checks both isFinishing and Vyhod.vyshel
        // afterwards.
        levo.addView(Tv.knopka(this, "Выход", Tv.SINIY) { Vyhod.vyyti(this); finish() },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(56)).apply { topMargin = dp(24) })
        // With width 0, the weights 1 and 1.4 split the row about 42% left and 58% right.
        koren.addView(levo, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))

        val pravo = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pravo.addView(TextView(this).apply {
            text = "Принятые файлы"; textSize = 24f; setTextColor(Tv.MINT); setPadding(0, 0, 0, dp(12))
        })
        spisok = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pravo.addView(ScrollView(this).apply { addView(spisok) })
        koren.addView(pravo, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.4f))
        setContentView(koren)
    }

    override fun onResume() {
        super.onResume()
        obnovitFayly()
        // A null hook or a null result becomes an empty string, which hides the caption with GONE.
        val n = TvDostup.nadpis?.invoke().orEmpty()
        nadpis.text = n
        nadpis.visibility = if (n.isEmpty()) TextView.GONE else TextView.VISIBLE
        // Starts the one-second chain; its first run comes on the next pass of the main loop.
        ui.post(proverka)
    }

    override fun onPause() {
        // Removed before super so the status stops updating while the screen is not shown.
        ui.removeCallbacks(proverka)
        super.onPause()
    }

    /** Файлы из «Получено», новые сверху. */
    private fun obnovitFayly() {
        spisok.removeAllViews()
        val d = resources.displayMetrics.density
        // Keeps only plain files whose names don't start with a dot, which skips hidden partial
        // uploads such as the .part file in the service test; a null from listFiles becomes an
        // empty list.
        val faily = Installer.papkaPolucheno(this).listFiles { f -> f.isFile && !f.name.startsWith(".") }
            ?.sortedByDescending { it.lastModified() }.orEmpty()
        // An empty folder shows a single placeholder text instead of buttons.
        if (faily.isEmpty()) spisok.addView(TextView(this).apply {
            text = "Пока ничего не принято"; textSize = 18f; setTextColor(Tv.SERYY_SV)
        })
        for (f in faily) {
            // The match ignores case, so "GAME.APK" counts as an APK.
            val apk = f.extension.equals("apk", true)
            // An APK gets its name as a separate text plus a button for Installer.vProvodnik; any
            // other file gets a button labelled with its name that opens ProsmotrActivity with the
            // absolute path in PUT.
            val knopka = if (apk) Tv.knopka(this, "Установить через проводник", Tv.TEAL_DEEP, 18f) {
                Installer.vProvodnik(this, f)
            } else Tv.knopka(this, f.name, Tv.TEAL, 18f) {
                startActivity(Intent(this, ProsmotrActivity::class.java).putExtra(ProsmotrActivity.PUT, f.absolutePath))
            }
            if (apk) spisok.addView(TextView(this).apply { text = f.name; textSize = 18f; setTextColor(0xFFFFFFFF.toInt()) })
            // Each button is 52 dp tall with a 10 dp bottom margin, both truncated to whole
            // pixels.
            spisok.addView(knopka, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (52 * d).toInt())
                .apply { bottomMargin = (10 * d).toInt() })
        }
    }
}
