/*
 * Shows confirmation cards as full-screen overlay windows above other apps, plus a small banner
 * that removes itself. show posts to the main thread, and showNext polls PendingQueue only while
 * no card is attached (shown is null). reshit applies the decision, detaches the window through
 * snyat and posts showNext again, so the queue drains one card at a time. If the window cannot be
 * added, the file goes back to the queue and PendingFile.raiseScreen is called instead.
 */
package com.melvivel.dverka

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/**
 * Запрос на подтверждение файла, показанный поверх всего системным слоем
 * ([WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY]). Саму карточку строит
 * [KartochkaFayla.build]; здесь она кладётся на экран отдельным окном.
 */
object PendingOverlay {

    /**
     * Every path that touches shown or current runs through this main-thread handler.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * While this is non-null, showNext does nothing, so at most one card is attached at a time.
     */
    private var shown: View? = null
    private var current: File? = null

    /** Есть ли разрешение рисовать поверх других окон. */
    fun mozhno(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Короткая плашка с текстом поверх всего — исчезает сама через 4 секунды. */
    fun plashka(context: Context, tekst: String) {
        val app = context.applicationContext
        // Without overlay permission the banner is skipped silently.
        if (!mozhno(app)) return
        ui.post {
            val dens = app.resources.displayMetrics.density
            // This is the text after the first ": ", or the whole text if there is none. "Принято:
            // a.jpg" gives "a.jpg" with the title "Принят файл", while "hello" keeps the title
            // "WiFi-флешка".
            val suffiks = tekst.substringAfter(": ", tekst)
            val shapka = LinearLayout(app).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding((22 * dens).toInt(), (14 * dens).toInt(), (28 * dens).toInt(), (14 * dens).toInt())
                background = Brand.kartochka(22 * dens, (2 * dens).toInt())
            }
            shapka.addView(TextView(app).apply {
                text = "📥"
                textSize = 30f
            })
            val stolbec = LinearLayout(app).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((16 * dens).toInt(), 0, 0, 0)
            }
            stolbec.addView(TextView(app).apply {
                text = if (suffiks != tekst) tekst.substringBefore(":")
                    .let { if (it == "Принято") "Принят файл" else it }
                else "WiFi-флешка"
                textSize = 15f
                setTextColor(Tv.MINT)
            })
            stolbec.addView(TextView(app).apply {
                text = suffiks
                textSize = 19f
                setTextColor(0xFFFFFFFF.toInt())
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.MIDDLE
                // The middle ellipsis keeps both the start of a long file name and its extension
                // visible.
                maxWidth = (520 * dens).toInt()
            })
            shapka.addView(stolbec)

            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                // не ловит ни касаний, ни фокуса — не мешает тому, что под ней
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                // With END gravity, x is measured from the right edge, so the banner sits 64 px in
                // from the top-right corner.
                x = 64
                y = 64
            }
            val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            runCatching { wm.addView(shapka, lp) }.onSuccess {
                // Removal is scheduled only after a successful add. runCatching covers a view that
                // is already detached.
                ui.postDelayed({ runCatching { wm.removeView(shapka) } }, 4_000)
            }.onFailure { e ->
                DverkaLog.add("WiFi-флешка: плашка не показалась: ${e.message}")
            }
        }
    }

    // ---- показ запросов по одному из очереди (см. [PendingQueue]) -----------

    /** Показывает следующий запрос (или убирает уведомление, если очередь пуста). */
    fun show(context: Context) {
        // The application context lets the window outlive whatever component called this.
        ui.post { showNext(context.applicationContext) }
    }

    private fun showNext(app: Context) {
        if (shown != null) return // уже что-то наложено — дождётся своей очереди
        // An empty queue only clears the notice, and nothing is drawn.
        val file = PendingQueue.next() ?: run {
            PendingFile.clearNotice(app)
            return
        }
        current = file
        val card = KartochkaFayla.build(
            app,
            file,
            { reshit(app, accept = true) },
            { reshit(app, accept = false) }
        ).apply {
            // чтобы «Назад» на оверлее тоже отклонял
            isFocusableInTouchMode = true
            // Only ACTION_UP is handled, so one press of the back button rejects only once.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    reshit(app, accept = false); true } else false
            }
        }

        // The flags leave out FLAG_NOT_FOCUSABLE, so this window takes key focus and the
        // back-button listener can fire.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            // экран не гаснет, пока карточка на виду
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            PixelFormat.TRANSLUCENT
        )
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Не вышло — возвращаем запрос в очередь и поднимаем обычный экран.
        runCatching { wm.addView(card, params) }.onSuccess {
            shown = card
            DverkaLog.add("WiFi-флешка: карточка показана ПОВЕРХ всего — «${file.name}»")
        }.onFailure { e ->
            DverkaLog.add("WiFi-флешка: окно поверх не вышло: ${e.message}")
            // The file is put back and current is cleared, so the activity started by raiseScreen
            // can show it.
            PendingQueue.add(file)
            current = null
            PendingFile.raiseScreen(app)
        }
    }

    private fun reshit(app: Context, accept: Boolean) {
        // current is cleared first, so a repeated tap finds null and only reposts showNext.
        val file = current
        current = null
        // The card must be detached before showNext runs, or its shown guard would block the next
        // card.
        snyat(app)
        if (file != null) {
            if (accept) {
                Installer.keepAccepted(app, file)
            } else {
                val existed = file.exists()
                file.delete()
                DverkaLog.add("WiFi-флешка: отклонили «${file.name}»" +
                    (if (existed) "" else " (его уже и не было)"))
            }
        }
        // в очереди ещё могут быть — покажем следующий
        ui.post { showNext(app) }
    }

    private fun snyat(app: Context) {
        val view = shown ?: return
        // shown is cleared before removal, so even if removeView throws, the next card can still
        // be shown.
        shown = null
        runCatching {
            val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.removeView(view)
        }
    }
}
