/*
 * Shows the files waiting in PendingQueue one at a time, each as a full-screen card with its name,
 * size and a preview loaded in the background. The field current holds the file on screen. Accept
 * passes it to Installer.keepAccepted and reject deletes it. Either way takeCurrent clears current
 * and showNext polls the queue again, until an empty queue clears the notice and finishes the
 * activity. PendingQueue.showing is true from onCreate until the queue drains or onDestroy, and
 * onDestroy puts an undecided file back in the queue.
 */
package com.melvivel.dverka

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/**
 * Экран подтверждения WiFi-флешки.
 *
 * Карточка крупными буквами: имя, размер, миниатюра-превью. Две кнопки:
 * «Принять» и «Отклонить». Принятый файл передаётся в [Installer.keepAccepted];
 * отклонённый удаляется.
 *
 * Если запросов пришло несколько подряд — после решения по одному сразу
 * показывается следующий из очереди, и так пока она не опустеет.
 */
class PendingFileActivity : Activity() {

    /**
     * The thumbnail thread posts its result through this main-looper handler, because the views
     * may only be touched on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var root: FrameLayout
    /**
     * This is null once the file has been decided. loadThumbnail compares it to drop a preview
     * that arrives for a card that is already gone.
     */
    private var current: File? = null

    /**
     * These are matched against the lowercased extension in loadThumbnail. Image files are decoded
     * downsampled, and video files get a system video thumbnail.
     */
    private val imageExt = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")
    private val videoExt = setOf("mp4", "mkv", "webm", "3gp", "mov", "avi")
    private val audioExt = setOf("mp3", "wav", "flac", "ogg", "m4a", "aac")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // отмечаем в общей очереди, что экран подтверждения сейчас показан
        PendingQueue.showing = true
        DverkaLog.add("WiFi-флешка: экран подтверждения ОТКРЫТ")
        root = FrameLayout(this).apply {
            // почти непрозрачная подложка под карточкой
            setBackgroundColor(0xE6101418.toInt())
        }
        setContentView(root)
        // If the queue is already empty, showNext finishes the activity at once without drawing a
        // card.
        showNext()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Нерешённый файл возвращается в очередь, чтобы его показали снова.
        takeCurrent()?.let(PendingQueue::add)
        PendingQueue.showing = false
        DverkaLog.add("WiFi-флешка: экран подтверждения закрыт")
    }

    // «Назад» = отклонить текущее
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() = reject()

    private fun showNext() {
        val next = PendingQueue.next()
        if (next == null) {
            // очередь опустела — закрываем экран, убираем и уведомление
            PendingQueue.showing = false
            PendingFile.clearNotice(this)
            finish()
            return
        }
        current = next
        renderCard(next)
    }

    private fun renderCard(f: File) {
        // The previous card is removed so that the next card does not stack on top of it.
        root.removeAllViews()

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(56, 56, 56, 48)
            background = Brand.kartochka(40f, 4)
        }
        // ширина карточки — фиксированная
        val cardLp = FrameLayout.LayoutParams(900, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }

        card.addView(TextView(this).apply {
            text = "Принять файл?"
            textSize = 24f
            setTextColor(Tv.MINT)
            typeface = Typeface.DEFAULT_BOLD
        })

        // миниатюра превью
        val thumb = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setPadding(0, 0, 0, 0)
        }
        card.addView(thumb, LinearLayout.LayoutParams(320, 320).apply {
            topMargin = 24; bottomMargin = 24
        })

        card.addView(TextView(this).apply {
            text = f.name
            textSize = 20f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
        card.addView(TextView(this).apply {
            text = humanSize(f.length())
            textSize = 14f
            setTextColor(0xCCFFFFFF.toInt())
            setPadding(0, 6, 0, 0)
        })

        // кнопки — пополам, одинакового размера
        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 36, 0, 0)
        }
        val acceptBtn = Tv.knopka(this, "✔   Принять", Tv.TEAL, 20f) { accept() }
            .apply { gravity = Gravity.CENTER }
        val rejectBtn = Tv.knopka(this, "✖   Отклонить", Tv.SINIY, 20f) { reject() }
            .apply { gravity = Gravity.CENTER }
        // The height is 56 dp in pixels, for example 112 px at density 2.0. Width 0 with weight 1f
        // on both buttons splits the row evenly.
        val h = (56 * resources.displayMetrics.density).toInt()
        btnRow.addView(acceptBtn, LinearLayout.LayoutParams(0, h, 1f).apply { marginEnd = 24 })
        btnRow.addView(rejectBtn, LinearLayout.LayoutParams(0, h, 1f))
        card.addView(btnRow)

        root.addView(card, cardLp)
        // The accept button gets the initial focus, so key navigation starts on it.
        acceptBtn.requestFocus()
        // This is called after the card is attached. The preview fills in later, off the main
        // thread.
        loadThumbnail(f, thumb)
    }

    /** Грузим превью в фоне (декодировать большие картинки и видео долго — не тянем UI). */
    private fun loadThumbnail(f: File, into: ImageView) {
        // The extension is lowercased so that "PHOTO.JPG" matches "jpg".
        val ext = f.extension.lowercase()
        Thread {
            // Any decode exception becomes null, and then only the translucent backdrop is drawn.
            val thumb = runCatching {
                when {
                    ext in imageExt -> decodeSampled(f, 320, 320)
                    ext in videoExt -> ThumbnailUtils
                        .createVideoThumbnail(f.absolutePath, android.provider.MediaStore.Video.Thumbnails.MINI_KIND)
                    else -> null
                }
            }.getOrNull()
            ui.post {
                // If the user decided before decoding finished, current has changed and the bitmap
                // is discarded.
                if (current == f) {
                    if (thumb != null) into.setImageBitmap(thumb)
                    else into.setBackgroundColor(0x33FFFFFF)   // просто подложка, если превью нет
                }
            }
        }.start()
    }

    /** Декодирование с уменьшением — большие картинки не сжирают память. */
    private fun decodeSampled(f: File, reqW: Int, reqH: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, opts)
        var sample = 1
        // The sample size doubles while the image stays at least as large as the request. For a
        // 4000×3000 image and 320×320, it goes 1→2→4→8 and then stops (250 < 320), so the decode
        // is about 500×375.
        while (opts.outWidth / (sample * 2) >= reqW && opts.outHeight / (sample * 2) >= reqH) sample *= 2
        return BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /**
     * Reading and clearing the file in one step makes a second accept or reject on the same card a
     * no-op.
     */
    private fun takeCurrent(): File? { val f = current; current = null; return f }

    private fun accept() {
        val f = takeCurrent() ?: return
        Installer.keepAccepted(this, f)
        showNext()
    }

    private fun reject() {
        val f = takeCurrent() ?: return
        // This is checked before deleting, only to note in the log a file that had already
        // vanished.
        val existed = f.exists()
        f.delete()
        DverkaLog.add("WiFi-флешка: отклонили «${f.name}»" + (if (existed) "" else " (его уже и не было)"))
        showNext()
    }

    /**
     * The units are decimal. For example 2_500_000 gives "3 МБ" (2.5 rounded by %.0f), and 999
     * gives "999 Б".
     */
    private fun humanSize(bytes: Long): String = when {
        bytes >= 1_000_000_000 -> "%.1f ГБ".format(bytes / 1e9)
        bytes >= 1_000_000 -> "%.0f МБ".format(bytes / 1e6)
        bytes >= 1_000 -> "%.0f КБ".format(bytes / 1e3)
        else -> "$bytes Б"
    }
}
