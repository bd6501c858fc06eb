/*
 * Receives files pushed from a client over WiFi, stores them under sanitised names and sends APKs
 * toward installation. Incoming bytes or an already written part file are named from the client's
 * name; other files go to Получено and raise a PendingOverlay notice, while APKs go through
 * prishelApk. That step checks mozhnoStavit: if the install permission is declared, install
 * streams the APK into a PackageInstaller session whose result is broadcast to
 * InstallResultReceiver; if not, the APK is copied to the shared Downloads folder and the user is
 * told to open it from a file manager. Every step reports progress through DverkaLog.
 */
package com.melvivel.dverka

import android.Manifest
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File

/**
 * Приёмка файлов и APK, пришедших через WiFi-флешку, их установка и удаление приложений.
 */
object Installer {

    private const val APK_MIME = "application/vnd.android.package-archive"

    /** Сохраняет APK во входящую папку и возвращает файл. */
    fun stageApk(context: Context, bytes: ByteArray): File {
        // The file name is fixed, so each call overwrites the APK staged by the previous one.
        val dir = File(context.filesDir, "incoming").apply { mkdirs() }
        val out = File(dir, "staged.apk")
        out.writeBytes(bytes)
        return out
    }

    /** Сохраняет любой файл во входящую папку под очищенным именем. */
    private fun stageFile(context: Context, bytes: ByteArray, name: String): File {
        val dir = File(context.filesDir, "incoming").apply { mkdirs() }
        // Each character other than Latin or Cyrillic letters, digits, space, dot, underscore or
        // hyphen becomes an underscore, so "a/b:c.apk" becomes "a_b_c.apk"; a name that ends up
        // blank falls back to "файл".
        val safe = name.replace(Regex("[^A-Za-zА-Яа-я0-9 ._-]"), "_").ifBlank { "файл" }
        return File(dir, safe).apply { writeBytes(bytes) }
    }

    /** Принимает файл от клиента и возвращает текст ответа. */
    fun receiveFromClient(context: Context, bytes: ByteArray, name: String): String {
        val file = stageFile(context, bytes, name)
        // Integer division gives whole kilobytes rounded down, so 1500 bytes are shown as 1 КБ.
        DverkaLog.add("WiFi-флешка: получен «${file.name}», ${bytes.size / 1024} КБ")
        return if (file.name.endsWith(".apk", ignoreCase = true)) {
            // Если APK удалось перенести в «Получено», дальше работаем с копией оттуда.
            val moved = File(File(context.getExternalFilesDir(null), "Получено"), file.name)
            // moved is only a path, and that file exists only after keepAccepted has copied it
            // there and removed the staged original; if keepAccepted fails, the staged file is
            // passed on.
            prishelApk(context, if (keepAccepted(context, file)) moved else file)
            // The reply depends only on mozhnoStavit, not on whether the install or the hand-off
            // to a file manager worked.
            otvetApk(context, file.name)
        } else {
            val kept = keepAccepted(context, file)
            PendingOverlay.plashka(context, "Принято: ${file.name}")
            if (kept) "Файл «${file.name}» лежит на телевизоре."
            else "Файл «${file.name}» дошёл, но положить не удалось."
        }
    }

    /** Папка приёмки «Получено». */
    fun papkaPolucheno(context: Context): File =
        File(context.getExternalFilesDir(null), "Получено").apply { mkdirs() }

    /** Безопасное имя файла из имени, присланного клиентом. */
    fun bezopasnoe(name: String): String =
        name.replace(Regex("[^A-Za-zА-Яа-я0-9 ._-]"), "_").trimStart('.').ifBlank { "файл" }

    /**
     * Принимает файл, уже записанный на диск,
     * и переименовывает его по имени клиента.
     */
    fun receivePart(context: Context, part: File, name: String): String {
        // The target sits in the same directory as the part file, so the rename does not change
        // directories.
        val file = File(part.parentFile, bezopasnoe(name))
        // Any existing file with the same name is deleted first so the rename can take its place.
        if (file.exists()) file.delete()
        // renameTo reports failure by returning false, not by throwing.
        if (!part.renameTo(file)) {
            DverkaLog.add("WiFi-флешка: не удалось переименовать «${part.name}»")
            return "Файл «${file.name}» дошёл, но положить не удалось."
        }
        DverkaLog.add("WiFi-флешка: получен «${file.name}», ${file.length() / 1024} КБ")
        return if (file.name.endsWith(".apk", ignoreCase = true)) {
            // Unlike receiveFromClient, this path does not move the APK to Получено; it is used
            // where the part was written.
            prishelApk(context, file); otvetApk(context, file.name)
        } else {
            PendingOverlay.plashka(context, "Принято: ${file.name}")
            "Файл «${file.name}» лежит на телевизоре."
        }
    }

    /** Переносит принятый файл в папку «Получено»; false, если не вышло. */
    fun keepAccepted(context: Context, staged: File): Boolean {
        val dir = File(context.getExternalFilesDir(null), "Получено").apply { mkdirs() }
        val dest = File(dir, staged.name)
        return runCatching {
            // overwrite = true replaces an older file with the same name, and any I/O exception is
            // turned into false by runCatching. The result of delete is ignored, so true can come
            // back while the staged file still exists.
            staged.copyTo(dest, overwrite = true)
            staged.delete()
            DverkaLog.add("WiFi-флешка: «${dest.name}» лёг в ${dest.parent}")
            true
        }.getOrElse { e ->
            DverkaLog.add("WiFi-флешка: не удалось положить «${staged.name}»: ${e.message}")
            false
        }
    }

    /** Объявлено ли в манифесте разрешение REQUEST_INSTALL_PACKAGES. */
    fun mozhnoStavit(context: Context): Boolean = runCatching {
        // Only the manifest declaration is checked. A null permission list gives false, and so
        // does any exception from the lookup.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) ?: false
    }.getOrDefault(false)

    /**
     * Uses the same check as prishelApk, so the reply describes the path the APK actually took.
     */
    private fun otvetApk(context: Context, imya: String): String =
        if (mozhnoStavit(context))
            "Принято «$imya». Подтвердите установку на экране телевизора."
        else
            "Принято «$imya». На телевизоре: «Принятые файлы» → «Установить через проводник»."

    /**
     * APK пришёл: если установка разрешена — ставим, иначе кладём его
     * в «Загрузки» и подсказываем путь через проводник.
     */
    private fun prishelApk(context: Context, apk: File) {
        if (mozhnoStavit(context)) {
            install(context, apk)
            return
        }
        // Without the permission the APK is only placed in Downloads and announced; no file
        // manager is started from here.
        vZagruzki(context, apk)
        PendingOverlay.plashka(context,
            "Пришло приложение «${apk.name}» — «Принятые файлы» → «Установить через проводник»")
    }

    /**
     * Отдаёт APK проводнику: сначала по интенту VIEW, затем запуском знакомого
     * проводника по пакету или по названию. Если ничего не вышло, файл остаётся
     * в «Загрузках».
     */
    fun vProvodnik(context: Context, iskhodnyy: File) {
        // Сначала файл в свою папку, если он ещё не там.
        val svoya = papkaPolucheno(context)
        // Canonical paths are compared, so a file already in Получено is used as it is and
        // anything else is copied there first.
        val apk = if (iskhodnyy.parentFile?.canonicalPath == svoya.canonicalPath) iskhodnyy
        else iskhodnyy.copyTo(File(svoya, iskhodnyy.name), overwrite = true)
        vZagruzki(context, apk)

        // FaylProvider supplies the content URI, and the read-grant flag lets the receiving app
        // open it.
        val uri = FaylProvider.uri(context, apk)
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // По интенту, с выбором, если проводников несколько.
        val provodniki = context.packageManager.queryIntentActivities(view, 0)
            .filter { !it.activityInfo.packageName.contains("packageinstaller") }
        // Handlers whose package name contains packageinstaller are removed before counting. With
        // one handler the intent is pinned to its package, with several a chooser is shown, and
        // with none, or if startActivity throws, the code moves on to a direct launch.
        val otkrylsya = when {
            provodniki.size == 1 -> runCatching {
                context.startActivity(view.setPackage(provodniki[0].activityInfo.packageName))
            }.isSuccess
            provodniki.size > 1 -> runCatching {
                context.startActivity(
                    Intent.createChooser(view, "Открыть в проводнике")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
            else -> false
        }
        if (otkrylsya) {
            DverkaLog.add("WiFi-флешка: «${apk.name}» отдан проводнику")
            return
        }

        // Проводник не отозвался по интенту — запускаем его по пакету или по названию.
        val direct = ZNAKOMYE_PROVODNIKI.firstNotNullOfOrNull {
            // Known packages are tried in list order and the first one with a launch intent wins;
            // the label search runs only if none of them is installed.
            context.packageManager.getLaunchIntentForPackage(it)
        } ?: provodnikPoImeni(context)
        // A launch that throws is handled the same way as finding no file manager.
        if (direct != null && runCatching {
                context.startActivity(direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess) {
            DverkaLog.add("WiFi-флешка: открыт проводник, «${apk.name}» в Загрузках")
            PendingOverlay.plashka(context,
                "В «Загрузках» выберите «${apk.name}» и нажмите «Установить»")
            return
        }

        DverkaLog.add("WiFi-флешка: проводника нет — «${apk.name}» в Загрузках")
        PendingOverlay.plashka(context,
            "Нет проводника. Поставьте его из магазина приложений (например, X-plore) — файл «${apk.name}» в «Загрузках»")
    }

    /** Ищет среди запускаемых приложений проводник по словам в названии, кроме самого себя. */
    private fun provodnikPoImeni(context: Context): Intent? {
        val pm = context.packageManager
        // Both the normal and the TV launcher categories are queried, so an app listed in both can
        // appear twice; that only affects the order of the search.
        val launcher = listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
            .flatMap { cat ->
                pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(cat), 0)
            }
        val najden = launcher.firstOrNull { r ->
            val imya = r.loadLabel(pm).toString().lowercase()
            // Labels are lowercased and matched by substring against SLOVA_PROVODNIKA, so "Total
            // File Manager" matches "file"; this app itself is skipped.
            SLOVA_PROVODNIKA.any { it in imya } && r.activityInfo.packageName != context.packageName
        } ?: return null
        DverkaLog.add("WiFi-флешка: проводник по имени — «${najden.loadLabel(pm)}» ${najden.activityInfo.packageName}")
        // An explicit component intent starts the matched launcher activity without going through
        // intent resolution again.
        return Intent(Intent.ACTION_MAIN)
            .setClassName(najden.activityInfo.packageName, najden.activityInfo.name)
    }

    /**
     * Кладём копию в общую папку «Загрузки» через MediaStore.
     */
    private fun vZagruzki(context: Context, apk: File) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return   // MediaStore.Downloads есть с Android 10
        runCatching {
            val resolver = context.contentResolver
            val zagruzki = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            // Старую копию с тем же именем удаляем.
            resolver.delete(zagruzki, "${MediaStore.Downloads.DISPLAY_NAME}=?", arrayOf(apk.name))
            val meta = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, apk.name)
                put(MediaStore.Downloads.MIME_TYPE, APK_MIME)
                // IS_PENDING = 1 hides the new entry from other apps until the bytes are written
                // and the flag is cleared.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            // A null insert result aborts through error(), and onFailure logs it.
            val uri = resolver.insert(zagruzki, meta)
                ?: error("MediaStore не дал место")
            resolver.openOutputStream(uri)!!.use { out ->
                apk.inputStream().use { it.copyTo(out) }
            }
            // Clearing IS_PENDING publishes the file. If the copy throws before this point, the
            // entry stays pending.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
                null, null)
            DverkaLog.add("WiFi-флешка: «${apk.name}» положен в Загрузки")
        }.onFailure { DverkaLog.add("WiFi-флешка: в Загрузки не легло: ${it.message}") }
    }

    fun install(context: Context, apk: File) {
        // A missing or zero-length file stops here, before any session is created.
        if (!apk.exists() || apk.length() == 0L) {
            DverkaLog.add("установка отменена: APK не найден или пуст")
            return
        }
        // Без разрешения на установку — через проводник.
        if (!mozhnoStavit(context)) { vProvodnik(context, apk); return }
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session id stays open until it is committed or abandoned; the catch below abandons
        // it on any exception.
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("apk", 0, apk.length()).use { out ->
                        input.copyTo(out)
                        // fsync forces the written bytes to storage before the session is
                        // committed.
                        session.fsync(out)
                    }
                }
                // sessionId serves as the request code, so sessions get separate PendingIntents.
                // FLAG_MUTABLE lets the system add status extras to the broadcast.
                val callback = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, InstallResultReceiver::class.java)
                        .setAction(ACTION_INSTALL_STATUS),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // commit hands the session to the system. The outcome, including any request for
                // the user's confirmation, arrives later at InstallResultReceiver under
                // ACTION_INSTALL_STATUS.
                session.commit(callback.intentSender)
            }
        } catch (e: Exception) {
            // Брошенная на полпути сессия не должна висеть в системе.
            runCatching { installer.abandonSession(sessionId) }
            // The exception is rethrown after the session is abandoned, so the caller still sees
            // the failure.
            throw e
        }
        // Two integer divisions round down to whole megabytes, so 5,500,000 bytes are shown as 5
        // МБ.
        DverkaLog.add("установка запущена (${apk.length() / 1024 / 1024} МБ) — подтвердите на экране")
    }

    fun uninstall(context: Context, pkg: String) {
        // A package that is not installed is only logged, and no intent is sent.
        if (!Apps.isInstalled(context, pkg)) {
            DverkaLog.add("удаление пропущено: $pkg и так не установлен")
            return
        }
        // ACTION_DELETE with a package: URI opens the system's uninstall confirmation; the app is
        // not removed directly.
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        DverkaLog.add("удаление $pkg — подтвердите на экране")
    }

    /**
     * The action set on the install callback intent, so the receiver can tell install status
     * broadcasts apart.
     */
    const val ACTION_INSTALL_STATUS = "com.melvivel.dverka.INSTALL_STATUS"

    // Слова в названии приложения, по которым узнаём проводник.
    private val SLOVA_PROVODNIKA = listOf("файл", "проводник", "медиацентр", "file", "explorer", "x-plore", "commander")

    // Пакеты знакомых проводников, пробуются по порядку.
    private val ZNAKOMYE_PROVODNIKI = listOf(
        "com.lonelycatgames.Xplore",
        "com.alphainventor.filemanager",
        "com.estrongs.android.pop",
        "com.ghisler.android.TotalCommander",
        "pl.solidexplorer2",
        "com.android.documentsui",
        "nextapp.fx",
        "com.mobisystems.fileman",
        "com.cxinventor.file.explorer",
        "com.google.android.apps.nbu.files",
    )
}
