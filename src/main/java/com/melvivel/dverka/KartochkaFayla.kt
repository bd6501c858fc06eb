/*
 * Builds a full-screen dimmed confirmation card for one incoming file and returns its root view;
 * the caller attaches it and supplies the accept and reject actions. The card is assembled top to
 * bottom: title, preview, name, size, then the button row. The preview is filled in afterwards. A
 * background thread decodes an image or grabs a video frame, then posts the result to the main
 * thread through the shared handler.
 */
package com.melvivel.dverka

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/**
 * Полноэкранная карточка приёма файла: «Принять файл?», превью (для видео — кадр),
 * имя и размер файла, большие кнопки «✔ Принять» / «✖ Отклонить» внизу.
 */
object KartochkaFayla {

    /**
     * Extensions are compared after lowercasing, so "PHOTO.JPG" counts as an image; a file outside
     * both sets gets no preview.
     */
    private val imageExt = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")
    private val videoExt = setOf("mp4", "mkv", "webm", "3gp", "mov", "avi")
    /**
     * Main-thread handler shared by every card; the preview thread must go through it because
     * views may only be changed on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    fun build(context: Context, f: File, onAccept: () -> Unit, onReject: () -> Unit): View {
        val koren = FrameLayout(context).apply { setBackgroundColor(0xE6101418.toInt()) }

        val kartochka = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(56, 56, 56, 48)
            background = Brand.kartochka(40f, 4)
        }

        kartochka.addView(TextView(context).apply {
            text = "Принять файл?"
            textSize = 24f; setTextColor(Tv.MINT); typeface = Typeface.DEFAULT_BOLD
        })

        val kartinka = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // These sizes are raw pixels, not dp, so the preview looks smaller on denser screens; 320
        // is also the target passed to decodeSampled.
        kartochka.addView(kartinka, LinearLayout.LayoutParams(320, 320).apply {
            topMargin = 24; bottomMargin = 24
        })

        kartochka.addView(TextView(context).apply {
            text = f.name; textSize = 20f; setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        })
        kartochka.addView(TextView(context).apply {
            text = humanSize(f.length())
            textSize = 14f; setTextColor(0xCCFFFFFF.toInt()); setPadding(0, 6, 0, 0)
        })

        val strokaKnopok = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 36, 0, 0)
        }
        val priniat = Tv.knopka(context, "✔   Принять", Tv.TEAL, 20f) { onAccept() }.apply {
            gravity = Gravity.CENTER
        }
        val otklonit = Tv.knopka(context, "✖   Отклонить", Tv.SINIY, 20f) { onReject() }.apply {
            gravity = Gravity.CENTER
        }
        // Only the button height is scaled by density: 56 dp gives 112 px at density 2.0. Width 0
        // with weight 1 makes both buttons split the row equally.
        val vysota = (56 * context.resources.displayMetrics.density).toInt()
        strokaKnopok.addView(priniat, LinearLayout.LayoutParams(0, vysota, 1f)
            .apply { marginEnd = 24 })
        strokaKnopok.addView(otklonit, LinearLayout.LayoutParams(0, vysota, 1f))
        kartochka.addView(strokaKnopok)

        // The card is a fixed 900 px wide and centred in the backdrop; its height follows its
        // content.
        koren.addView(kartochka, FrameLayout.LayoutParams(900, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.CENTER })

        // Focus starts on Accept, so a remote or keyboard press confirms without navigating first.
        priniat.isFocusable = true
        priniat.requestFocus()

        // Called after the ImageView is added; build returns before the preview is ready.
        zagruzitPrevyu(f, kartinka)
        return koren
    }

    /** Превью в фоне: для картинки — сам файл, для видео — кадр из него. */
    private fun zagruzitPrevyu(f: File, kuda: ImageView) {
        val rasshirenie = f.extension.lowercase()
        Thread {
            // Any exception from decoding is swallowed here and treated the same as having no
            // preview.
            val prev = runCatching {
                when {
                    rasshirenie in imageExt -> decodeSampled(f, 320, 320)
                    rasshirenie in videoExt -> ThumbnailUtils
                        .createVideoThumbnail(f.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
                    else -> null
                }
            }.getOrNull()
            // The result is applied on the main thread. A null result from an unknown type, an
            // undecodable file or a failure leaves a faint translucent fill instead of an image.
            ui.post {
                if (prev != null) kuda.setImageBitmap(prev)
                else kuda.setBackgroundColor(0x33FFFFFF)
            }
        }.start()
    }

    private fun decodeSampled(f: File, reqW: Int, reqH: Int): Bitmap? {
        // The first pass reads only the dimensions without allocating pixels. If the file cannot
        // be decoded, the sizes stay non-positive, the loop does not run, and the second decode
        // returns null.
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, opt)
        var sample = 1
        // Doubles the sample while both halved sides stay at or above the request. For a 4000×3000
        // photo at 320×320 the sample goes 1→2→4→8. It stops because 4000/16=250 is below 320, so
        // the photo decodes at 500×375.
        while (opt.outWidth / (sample * 2) >= reqW && opt.outHeight / (sample * 2) >= reqH) sample *= 2
        return BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sample
        })
    }

    /**
     * Uses decimal units (1000, not 1024) and the default locale, so 1_234_567_890 prints as 1.2
     * or 1,2 ГБ and 2_345_678 as 2 МБ, while 999 stays 999 Б.
     */
    fun humanSize(bytes: Long): String = when {
        bytes >= 1_000_000_000L -> "%.1f ГБ".format(bytes / 1e9)
        bytes >= 1_000_000L -> "%.0f МБ".format(bytes / 1e6)
        bytes >= 1_000L -> "%.0f КБ".format(bytes / 1000.0)
        else -> "$bytes Б"
    }
}
