/*
 * Shows one file at a time full-screen, picked from the folder of the path passed in, and lets the
 * remote step through the other files in that folder. onCreate builds the file list newest first,
 * then a black frame with a scene container, a caption on top and a hint at the bottom. pokazat
 * releases the previous content with zakrytVse, clears the scene and picks a photo, video, PDF or
 * text view by extension. onKeyDown reads the fields video, pdf and stranica to decide whether
 * left and right seek, turn pages or change file. Each obnovitShapku call shows the caption and
 * hint again and hides them after four seconds.
 */
package com.melvivel.dverka

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.io.InputStream
import kotlin.concurrent.thread

/**
 * Полноэкранный просмотр файлов из папки WiFi-флешки: фото, видео, PDF и текст; управление пультом.
 * OK — пауза/пуск, влево/вправо — на 10 секунд у видео, страницы у PDF, иначе другой файл,
 * вверх/вниз — предыдущий/следующий файл.
 */
class ProsmotrActivity : Activity() {

  /**
   * Main-thread handler: it runs the hide timer and receives the decoded photo from the background
   * thread.
   */
  private val ui = Handler(Looper.getMainLooper())
  private lateinit var scena: FrameLayout
  private lateinit var shapka: TextView
  private lateinit var podskazka: TextView
  /**
   * Image view for the current photo or PDF page. zakrytVse sets it to null, so a photo that
   * finishes decoding late can tell its view is stale.
   */
  private var kartinka: ImageView? = null
  private var video: VideoView? = null
  /**
   * The renderer and its descriptor stay open while a PDF is on screen and are closed together in
   * zakrytVse.
   */
  private var pdf: PdfRenderer? = null
  private var pdfFd: ParcelFileDescriptor? = null

  /**
   * Files in the folder, newest first. nomer indexes this list and stranica is the zero-based PDF
   * page.
   */
  private var faily: List<File> = emptyList()
  private var nomer = 0
  private var stranica = 0

  private val spryatat = Runnable {
    shapka.visibility = View.GONE
    podskazka.visibility = View.GONE
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without a path there is nothing to show, so the activity closes at once.
    val puty = intent.getStringExtra(PUT)
    if (puty == null) {
      finish()
      return
    }
    val otkuda = File(puty)
    // Takes regular files only and skips dot-names and apk files. A missing parent or a failed
    // listing leaves the list empty.
    faily = otkuda.parentFile?.listFiles()
      ?.filter { it.isFile && !it.name.startsWith(".") && !it.extension.equals("apk", true) }
      ?.sortedByDescending { it.lastModified() }
      ?: emptyList()
    // A file absent from the list (for example a dot-name) gives -1, which is raised to 0, so the
    // newest sibling is shown instead.
    nomer = faily.indexOfFirst { it.absolutePath == otkuda.absolutePath }.coerceAtLeast(0)
    if (faily.isEmpty()) faily = listOf(otkuda)

    // The scene is added first so the caption and hint, added after it, draw on top.
    val kadr = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
    scena = FrameLayout(this)
    kadr.addView(scena, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

    shapka = TextView(this).apply {
      textSize = 20f
      setTextColor(0xFFFFFFFF.toInt())
      setBackgroundColor(0xAA000000.toInt())
      setPadding(dp(32), dp(16), dp(32), dp(16))
    }
    kadr.addView(shapka, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))

    podskazka = TextView(this).apply {
      textSize = 16f
      setTextColor(Tv.MINT)
      setBackgroundColor(0xAA000000.toInt())
      setPadding(dp(32), dp(12), dp(32), dp(12))
    }
    kadr.addView(podskazka, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

    setContentView(kadr)
    pokazat()
  }

  /**
   * Converts dp to pixels with truncation, for example 32 at density 2.0 gives 64.
   */
  private fun dp(x: Int) = (x * resources.displayMetrics.density).toInt()

  private fun tekushchiy(): File = faily[nomer]

  private fun pokazat() {
    // This must run before the scene is rebuilt, so the old video stops and the PDF handles close.
    zakrytVse()
    scena.removeAllViews()
    val fayl = tekushchiy()
    DverkaLog.add("WiFi-флешка: просмотр «${fayl.name}»")
    when (vid(fayl)) {
      "foto" -> foto(fayl)
      "video" -> videoPokaz(fayl)
      "pdf" -> pdfPokaz(fayl)
      "tekst" -> tekstPokaz(fayl)
      else -> soobshchenie("Этот тип файла Флешка пока не показывает.\n\n«${fayl.name}»\n${humanSize(fayl.length())}")
    }
    obnovitShapku()
  }

  private fun obnovitShapku() {
    val fayl = tekushchiy()
    // The counter appears only when there are several files: nomer 2 of 5 shows "3 из 5".
    val schetchik = if (faily.size > 1) "  ·  ${nomer + 1} из ${faily.size}" else ""
    // The page part is shown only while a renderer is open.
    val stranici = pdf?.let { "  ·  стр. ${stranica + 1} из ${it.pageCount}" } ?: ""
    shapka.text = "${fayl.name}  ·  ${humanSize(fayl.length())}$schetchik$stranici"
    podskazka.text = when (vid(fayl)) {
      "video" -> "ОК — пауза / пуск   ◀ ▶ — на 10 секунд   «Назад» — к списку"
      "pdf" -> "◀ ▶ — страницы   ▲ ▼ — другой файл   «Назад» — к списку"
      else -> "◀ ▶ — другой файл   «Назад» — к списку"
    }
    shapka.visibility = View.VISIBLE
    podskazka.visibility = View.VISIBLE
    // Removing the pending hide first restarts the four-second timer instead of stacking timers.
    ui.removeCallbacks(spryatat)
    ui.postDelayed(spryatat, 4000)
  }

  private fun foto(fayl: File) {
    val iv = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    // Set before decoding starts, so the posted result can check that this view is still current.
    kartinka = iv
    scena.addView(iv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    val sh = resources.displayMetrics.widthPixels
    val vy = resources.displayMetrics.heightPixels
    thread(name = "prosmotr-foto") {
      // Any decoding exception becomes null, which shows the error text.
      val bitmap = runCatching { szhatoe(fayl, sh, vy) }.getOrNull()
      ui.post {
        // The result is dropped if the activity is finishing or another file has replaced this
        // view.
        if (isFinishing || kartinka != iv) return@post
        if (bitmap == null) soobshchenie("Фото не открылось — возможно, файл повреждён\nили этот формат телевизор не понимает.\n\n«${fayl.name}»")
        else iv.setImageBitmap(bitmap)
      }
    }
  }

  /** Декодирует картинку с уменьшением в степень двойки под размер экрана и поворачивает по EXIF. */
  private fun szhatoe(fayl: File, sh: Int, vy: Int): Bitmap? {
    // The first pass reads only the dimensions. A width of zero or less means the file could not
    // be decoded.
    val opcii = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(fayl.absolutePath, opcii)
    if (opcii.outWidth <= 0) return null
    var uzhat = 1
    // Doubles the sample size while halving again would still meet the screen size on either side.
    // For 4000x3000 on 1920x1080: 2000 is at least 1920, so the size becomes 2; 1000 and 750 fall
    // short, so decoding runs at 2000x1500.
    while (opcii.outWidth / (uzhat * 2) >= sh || opcii.outHeight / (uzhat * 2) >= vy) uzhat *= 2
    val bitmap = BitmapFactory.decodeFile(fayl.absolutePath, BitmapFactory.Options().apply { inSampleSize = uzhat }) ?: return null
    // EXIF read errors and orientations other than plain rotations count as 0 degrees.
    val povorot = runCatching {
      val exif = ExifInterface(fayl.absolutePath)
      when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
      }
    }.getOrDefault(0f)
    if (povorot == 0f) return bitmap
    val m = Matrix().apply { postRotate(povorot) }
    // Makes a filtered rotated copy. A 90 or 270 degree turn swaps width and height.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
  }

  private fun videoPokaz(fayl: File) {
    video = VideoView(this).also { v ->
      scena.addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
      // Logs the error codes, puts a message in the scene and returns true to mark the error
      // handled.
      v.setOnErrorListener { _, kod, dop ->
        DverkaLog.add("WiFi-флешка: видео «${fayl.name}» не открылось ($kod/$dop)")
        soobshchenie("Видео не открылось — возможно, файл дошёл не целиком\nили этот формат телевизор не понимает.\n\n«${fayl.name}»")
        true
      }
      // When playback ends, the caption and hint are shown again.
      v.setOnCompletionListener { obnovitShapku() }
      v.setVideoPath(fayl.absolutePath)
      v.start()
    }
  }

  private fun pdfPokaz(fayl: File) {
    // An exception, a null renderer or a zero page count all count as failure.
    val otkrylos = runCatching {
      pdfFd = ParcelFileDescriptor.open(fayl, ParcelFileDescriptor.MODE_READ_ONLY)
      pdf = PdfRenderer(pdfFd!!)
    }.isSuccess && pdf != null && pdf!!.pageCount != 0
    if (!otkrylos) {
      // Closes whichever of the descriptor and renderer did open before the message is shown.
      zakrytVse()
      soobshchenie("PDF не открылся — возможно, файл дошёл не целиком\nили защищён паролем.\n\n«${fayl.name}»")
      return
    }
    // Every PDF opens at its first page.
    stranica = 0
    val iv = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    kartinka = iv
    scena.addView(iv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    risovatStranicu()
  }

  private fun risovatStranicu() {
    val p = pdf ?: return
    val iv = kartinka ?: return
    // The page is rendered as tall as the screen, with its width taken from the page aspect ratio.
    // A 595x842 page on a 1080-pixel screen gives 1080*595/842 = 763 pixels. The page is closed
    // right after rendering.
    val pdfStranica = p.openPage(stranica)
    val vy = resources.displayMetrics.heightPixels
    val sh = (vy.toFloat() * pdfStranica.width / pdfStranica.height).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(sh, vy, Bitmap.Config.ARGB_8888)
    // A new bitmap is transparent, so it is filled white to give the page a paper background over
    // the black frame.
    bitmap.eraseColor(0xFFFFFFFF.toInt())
    pdfStranica.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
    pdfStranica.close()
    iv.setImageBitmap(bitmap)
    obnovitShapku()
  }

  private fun tekstPokaz(fayl: File) {
    // Reads at most 200,000 bytes as UTF-8. If a read fails, a short notice is shown instead of
    // the text.
    val tekst = runCatching { fayl.inputStream().use { it.readNBytesCompat(200_000).toString(Charsets.UTF_8) } }
      .getOrDefault("Не удалось прочитать файл.")
    val tv = TextView(this).apply {
      text = tekst
      textSize = 18f
      setTextColor(0xFFFFFFFF.toInt())
      setPadding(dp(56), dp(80), dp(56), dp(80))
    }
    // The scroll view is focusable so that remote keys can scroll long text.
    val scroll = ScrollView(this).apply { addView(tv); isFocusable = true }
    scena.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  /** Читает не больше n первых байт потока. */
  private fun InputStream.readNBytesCompat(n: Int): ByteArray {
    val bufer = ByteArray(n)
    var prochitano = 0
    while (prochitano < n) {
      // read may return fewer bytes than asked, so the loop continues until n bytes or end of
      // stream, and copyOf trims the buffer. An empty file gives an empty array.
      val chast = read(bufer, prochitano, n - prochitano)
      if (chast < 0) break
      prochitano += chast
    }
    return bufer.copyOf(prochitano)
  }

  /**
   * Only replaces the views in the scene. Callers that opened a player or renderer release it
   * themselves.
   */
  private fun soobshchenie(text: String) {
    scena.removeAllViews()
    scena.addView(TextView(this).apply {
      this.text = text
      textSize = 24f
      gravity = Gravity.CENTER
      setTextColor(0xFFFFFFFF.toInt())
    }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    val v = video
    val vid = vid(tekushchiy())
    when (keyCode) {
      KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_ENTER -> {
        // Toggles playback only when a video exists. For other types the key just shows the
        // caption again.
        v?.let { if (it.isPlaying) it.pause() else it.start() }
        obnovitShapku()
        return true
      }
      KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
        // Jumps back 10 seconds but not below 0, so 6 s goes to 0. Otherwise it turns back a PDF
        // page unless on the first page, or else moves to the previous file.
        if (v != null && vid == "video") v.seekTo((v.currentPosition - 10_000).coerceAtLeast(0))
        else if (pdf != null) { if (stranica > 0) { stranica--; risovatStranicu() } }
        else sosed(-1)
        obnovitShapku()
        return true
      }
      KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
        // A negative duration is clamped to 0 before the seek limit is applied. With a PDF open,
        // the let returns non-null, so the last page does nothing instead of changing file.
        if (v != null && vid == "video") v.seekTo((v.currentPosition + 10_000).coerceAtMost(v.duration.coerceAtLeast(0)))
        else pdf?.let { if (stranica + 1 < it.pageCount) { stranica++; risovatStranicu() } } ?: sosed(1)
        obnovitShapku()
        return true
      }
      KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
        // For text files, up and down are passed to the default handling instead of changing file.
        if (vid == "tekst") return super.onKeyDown(keyCode, event)
        sosed(-1)
        return true
      }
      KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
        if (vid == "tekst") return super.onKeyDown(keyCode, event)
        sosed(1)
        return true
      }
    }
    return super.onKeyDown(keyCode, event)
  }

  private fun sosed(shag: Int) {
    if (faily.size < 2) return
    // Wraps around in both directions: with 5 files, nomer 0 and step -1 gives (0-1+5)%5 = 4.
    nomer = (nomer + shag + faily.size) % faily.size
    pokazat()
  }

  private fun zakrytVse() {
    video?.stopPlayback()
    video = null
    // Close errors are ignored, and the renderer is closed before its descriptor.
    runCatching { pdf?.close() }
    pdf = null
    runCatching { pdfFd?.close() }
    pdfFd = null
    kartinka = null
  }

  override fun onPause() {
    super.onPause()
    video?.pause()
  }

  override fun onDestroy() {
    // Cancels a pending hide so it does not run after destruction.
    ui.removeCallbacks(spryatat)
    zakrytVse()
    super.onDestroy()
  }

  companion object {
    /**
     * Intent extra key that carries the file's path.
     */
    const val PUT = "put"
    private val FOTO = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")
    private val VIDEO = setOf("mp4", "mkv", "webm", "3gp", "mov", "avi")
    private val TEKST = setOf("txt", "log", "csv", "json", "md", "xml", "srt")

    /** Вид файла по расширению: foto / video / pdf / tekst / drugoe. */
    fun vid(fayl: File): String = when (fayl.extension.lowercase()) {
      in FOTO -> "foto"
      in VIDEO -> "video"
      "pdf" -> "pdf"
      in TEKST -> "tekst"
      else -> "drugoe"
    }
  }

  /**
   * Uses 1024-based units with one decimal for GB and MB and truncated whole KB: 1,572,864 gives
   * "1.5 МБ" and 1536 gives "1 КБ". Formatting uses the default locale, so the decimal separator
   * may be a comma.
   */
  private fun humanSize(b: Long): String = when {
    b >= 1024L * 1024 * 1024 -> "%.1f ГБ".format(b / (1024.0 * 1024 * 1024))
    b >= 1024L * 1024 -> "%.1f МБ".format(b / (1024.0 * 1024))
    b >= 1024L -> "${b / 1024} КБ"
    else -> "$b Б"
  }
}
