/*
 * Runs a foreground Android service that hosts an HTTP server on PORT and advertises it over NSD
 * (DNS-SD), so a phone on the same network can find the TV, send files and APKs, and ask for
 * uninstalls. onCreate works in a fixed order: foreground notification, exit check, removal of
 * stale partial files, server start, NSD registration, then requeuing of leftover files. For each
 * request the server is handed kudaTelo, which picks where a POST body is stored or rejects it
 * with HttpServer.Otkaz, and route, which builds the response. The key header is checked for
 * upload and install before any body is stored, for uninstall inside route, and it decides how
 * much ping reveals.
 */
package com.melvivel.dverka

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.IBinder
import java.io.File

/**
 * Дверка — фоновая служба на телевизоре: HTTP-сервер на порту [PORT] для приёма
 * файлов и APK, объявленный в сети через NSD.
 */
class DverkaService : Service() {

    /**
     * Stays null when onCreate stops early on the exit path, and onDestroy uses that null to skip
     * the "stopped" log line.
     */
    private var server: HttpServer? = null
    private var nsd: NsdManager? = null
    private var nsdListener: NsdManager.RegistrationListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Comes before the exit check because start() launches the service with
        // startForegroundService, which obliges the service to call startForeground even if it
        // quits at once.
        startForeground(NOTE_ID, buildNote())

        // Пользователь вышел — не поднимаемся.
        if (Vyhod.vyshel(this)) {
            DverkaLog.add("служба: пользователь вышел — не поднимаюсь")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        // Удаляем недокачанные с прошлого раза файлы.
        chistitNedokachannoe()

        // kudaTelo is passed as the body-destination callback and route as the request handler.
        server = HttpServer(PORT, DverkaLog::add, ::kudaTelo, ::route).also { it.start() }
        DverkaLog.add("дверка запущена, версия ${versionName()}")
        // A failed registration is only logged; the server stays reachable by address and port.
        nsdObyavit()
        // Файлы, оставшиеся с прошлого запуска, возвращаются в очередь.
        vozobnovitZhdushchee()
    }

    /** Файлы, осевшие в `incoming/`, раскладываются обратно в очередь ждущих. */
    private fun vozobnovitZhdushchee() {
        // staged.apk shares this folder as the install target, so it is excluded. A null from
        // listFiles (missing folder or I/O error) ends the method.
        val ostatki = File(filesDir, "incoming")
            .listFiles { f -> f.isFile && f.name != "staged.apk" }
            ?: return
        if (ostatki.isEmpty()) return
        // Every leftover goes into PendingQueue, and the screen is raised once for the whole
        // batch.
        ostatki.forEach(PendingQueue::add)
        DverkaLog.add("WiFi-флешка: после перезапуска в очереди ${ostatki.size} файл(ов)")
        PendingFile.raiseScreen(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Пользователь вышел — останавливаемся и не просим систему перезапускать службу.
        if (Vyhod.vyshel(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        // Снимаем объявление из сети.
        nsdListener?.let { l -> runCatching { nsd?.unregisterService(l) } }
        if (server != null) DverkaLog.add("дверка остановлена")
        super.onDestroy()
    }

    /**
     * Куда класть тело запроса — ещё до того, как оно пришло. null — тело не
     * сохраняется.
     */
    private fun kudaTelo(
        method: String,
        path: String,
        query: Map<String, String>,
        headers: Map<String, String>,
        dlina: Long,
    ): File? = when {
        // Non-POST requests, and POSTs to any path other than the two below, get no body file.
        method != "POST" -> null

        // Запрос без верного ключа в заголовке отбивается как несуществующий путь.
        path == "/upload" -> {
            // The key is checked before the access and space checks, so a request without it only
            // ever sees 404.
            if (!svoy(headers)) {
                DverkaLog.add("WiFi-флешка: чужой стук в /upload — отказано")
                throw HttpServer.Otkaz(404, "нет такой дверцы")
            }
            // Если доступ на телевизоре закрыт — отказ с кодом 402.
            TvDostup.mozhno?.let { mozhno ->
                if (!mozhno()) {
                    DverkaLog.add("WiFi-флешка: приём не пущен — проба кончилась, оплаты нет")
                    TvDostup.nelzya?.invoke()
                    throw HttpServer.Otkaz(
                        402,
                        "Пробный период на телевизоре закончился — оплатите на телевизоре или " +
                            "в WiFi-флешке на телефоне",
                    )
                }
            }
            val papka = Installer.papkaPolucheno(this)
            mesto(papka, dlina)
            // The body goes into a hidden ".name.part" file; if it is never finished,
            // chistitNedokachannoe deletes it on the next start.
            val imya = Installer.bezopasnoe(query["name"] ?: "файл")
            // Whole megabytes, rounded down: 157286400 bytes gives ", 150 МБ", and anything under
            // 1 MB gives ", 0 МБ". Unknown lengths (0 or less) are left out.
            val mb = if (dlina > 0) ", ${dlina / 1024 / 1024} МБ" else ""
            DverkaLog.add("WiFi-флешка: принимаю «$imya»$mb")
            File(papka, ".$imya.part")
        }

        // APK кладётся в приватную папку приложения — тоже только по ключу.
        path == "/install" -> {
            if (!svoy(headers)) throw HttpServer.Otkaz(404, "нет такой дверцы")
            val papka = File(filesDir, "incoming").also { it.mkdirs() }
            mesto(papka, dlina)
            // A fixed name, so each new APK upload writes over the previous one.
            File(papka, "staged.apk")
        }

        else -> null
    }

    /** Свой запрос — с верным ключом в заголовке. */
    private fun svoy(headers: Map<String, String>) = headers[Klyuch.HEADER.lowercase()] == Klyuch.ZNACHENIE

    /** Проверяет, хватит ли места под файл; иначе отказ с кодом 507. */
    private fun mesto(papka: File, dlina: Long) {
        // A length of 0 or less means the size is unknown, and no check is made.
        if (dlina <= 0) return
        val svobodno = papka.usableSpace
        // Оставляем запас в 50 МБ.
        if (svobodno < dlina + 50L * 1024 * 1024) {
            val mb = 1024 * 1024L
            val tekst = "на телевизоре не хватает места: нужно ${dlina / mb} МБ, " +
                "свободно ${svobodno / mb} МБ"
            DverkaLog.add("WiFi-флешка: $tekst")
            throw HttpServer.Otkaz(507, tekst)
        }
    }

    /** `.x.mkv.part` от файла, который так и не доехал, — в мусор. */
    private fun chistitNedokachannoe() {
        // Only hidden ".part" files are touched. A null listing deletes nothing, and a failed
        // delete is not logged.
        Installer.papkaPolucheno(this).listFiles { f ->
            f.name.startsWith(".") && f.name.endsWith(".part")
        }?.forEach { f ->
            if (f.delete()) DverkaLog.add("WiFi-флешка: удалён недокачанный «${f.name}»")
        }
    }

    /** Разбирает запрос по методу и пути. */
    private fun route(req: HttpServer.Request): HttpServer.Response {
        return when {
            // Сводка о телевизоре и установленных приложениях.
            req.method == "GET" && (req.path == "/" || req.path == "/version" || req.path == "/apps") ->
                HttpServer.Response(body = status())

            // Хвост журнала.
            req.method == "GET" && req.path == "/log" ->
                HttpServer.Response(body = DverkaLog.snapshot().joinToString("\n").ifEmpty { "(пусто)" })

            // Рукопожатие: версия, свободное место и, для своих, сведения о пробе и доступе.
            req.method == "GET" && req.path == "/ping" -> {
                val kto = req.query["kto"]
                // true, если ключ в заголовке верный.
                val svoyZapros = svoy(req.headers)
                // The caller's name is recorded only for requests that carry the key.
                if (kto != null && svoyZapros) Svyaz.otmetit(kto)
                // -1 signals that free space could not be read.
                val svobodno = runCatching { Installer.papkaPolucheno(this).usableSpace }.getOrDefault(-1L)

                // Stays empty for requests without the key, so they get only "OK <version>
                // svobodno=<bytes>".
                var proba = ""
                if (svoyZapros) {
                    req.query["id"]?.takeIf(String::isNotEmpty)?.let { id ->
                        proba = " proba=${PamyatProby.vozrast(this, id)}"

                        // Остаток доступа, присланный телефоном, принимается только с верной подписью.
                        val ostalos = req.query["ostalos"]?.toLongOrNull()
                        // The phone's remaining access is accepted only when ObmenDostupa.verna
                        // confirms the signature for this id and value; an unparsable number is
                        // ignored.
                        if (ostalos != null && ObmenDostupa.verna(id, ostalos, req.query["podpis"])) {
                            TvDostup.telefonSkazal?.invoke(ostalos)
                        }
                        // В ответ — остаток доступа этого телевизора с подписью и его id.
                        TvDostup.tvOstalos?.invoke()?.let { ostalosTv ->
                            val podpis = ObmenDostupa.podpis(id, ostalosTv)
                            // The TV's own remaining access goes back signed for the same id,
                            // together with this TV's id.
                            proba += " dostup=$ostalosTv podpis=$podpis tv=${PamyatProby.svoyId(this)}"
                        }
                    }
                }
                HttpServer.Response(body = "OK ${versionName()} svobodno=$svobodno$proba")
            }

            req.method == "POST" && req.path == "/upload" -> {
                // Null when kudaTelo stored nothing for this request.
                val fayl = req.bodyFile
                    ?: return HttpServer.Response(400, "пустой файл")
                // Пустой или оборванный файл удаляется и не принимается.
                val ozhidal = req.headers["content-length"]?.toLongOrNull()
                // Example: content-length 1000 with 600 bytes received means the file is deleted
                // and the response is 400. Without a content-length header, only an empty body is
                // caught.
                if (req.bodyLength == 0L || (ozhidal != null && req.bodyLength < ozhidal)) {
                    fayl.delete()
                    DverkaLog.add(
                        "WiFi-флешка: файл дошёл не целиком (${req.bodyLength} из ${ozhidal ?: "?"} байт) — удалён",
                    )
                    return HttpServer.Response(400, "файл дошёл не целиком")
                }
                // The fallback name here carries a timestamp, while the ".part" file used "файл".
                val imya = req.query["name"] ?: "файл_${System.currentTimeMillis()}"
                HttpServer.Response(body = Installer.receivePart(this, fayl, imya))
            }

            req.method == "POST" && req.path == "/install" -> {
                val apk = req.bodyFile
                // Меньше 1000 байт — не APK, а обрывок.
                if (apk == null || req.bodyLength < 1_000) {
                    return HttpServer.Response(400, "тело пустое или обрезано (${req.bodyLength} байт)")
                }
                DverkaLog.add("принят APK ${req.bodyLength / 1024 / 1024} МБ")
                // Installer.install is handed the file; per the response text, the user confirms
                // the installation on the TV screen.
                Installer.install(this, apk)
                HttpServer.Response(
                    body = "Принято ${req.bodyLength} байт. Подтвердите установку на экране телевизора.",
                )
            }

            req.method == "POST" && req.path == "/uninstall" -> {
                // kudaTelo stores no body for this path, so this is the only key check for
                // uninstall.
                if (!svoy(req.headers))
                    return HttpServer.Response(404, "нет такой дверцы: ${req.method} ${req.path}")
                // A missing pkg parameter gets a 400 with a usage hint.
                val pkg = req.query["pkg"]
                    ?: return HttpServer.Response(400, "нужен ?pkg=имя.пакета")
                Installer.uninstall(this, pkg)
                HttpServer.Response(
                    body = "Запрошено удаление $pkg. Подтвердите на экране телевизора.",
                )
            }

            else -> HttpServer.Response(404, "нет такой дверцы: ${req.method} ${req.path}")
        }
    }

    /**
     * Plain-text report served for "/", "/version" and "/apps": version, port, Android release,
     * model, then Apps.report.
     */
    private fun status(): String = buildString {
        appendLine("WiFi-флешка — установщик")
        appendLine("===========================")
        appendLine("версия дверки: ${versionName()}")
        appendLine("порт: $PORT")
        appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        appendLine("модель: ${Build.MODEL} / ${Build.MANUFACTURER}")
        appendLine()
        appendLine("Установлено на телевизоре:")
        append(Apps.report(this@DverkaService))
    }

    /**
     * "?" when versionName is null or the lookup throws.
     */
    private fun versionName(): String = runCatching {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    }.getOrDefault("?")

    /** Объявляет дверку в сети через NSD, чтобы телефон нашёл телевизор сам. */
    private fun nsdObyavit() {
        // Without an NsdManager, nothing is advertised and nsd stays null.
        val menedzher = getSystemService(NSD_SERVICE) as? NsdManager ?: return
        nsd = menedzher

        val opisanie = NsdServiceInfo().apply {
            // The model is added so that several TVs can be told apart on the phone.
            serviceName = "WiFi-флешка ${Build.MODEL}"
            serviceType = NSD_SERVICE_TYPE
            port = PORT
        }
        val slushatel = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                DverkaLog.add("объявлена в сети: ${info.serviceName}")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, kod: Int) {
                // Не смертельно: сервер всё равно работает.
                DverkaLog.add("объявить в сети не вышло: код $kod")
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, kod: Int) {}
        }
        // Stored before registering so that onDestroy can unregister it even while registration is
        // pending.
        nsdListener = slushatel

        // A synchronous failure is logged; asynchronous failures come through
        // onRegistrationFailed.
        runCatching { menedzher.registerService(opisanie, NsdManager.PROTOCOL_DNS_SD, slushatel) }
            .onFailure { DverkaLog.add("NSD не поднялся: ${it.message}") }
    }

    private fun buildNote(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created only once; low importance keeps the permanent notification quiet.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            val canal = NotificationChannel(CHANNEL, "WiFi-флешка", NotificationManager.IMPORTANCE_LOW)
            manager.createNotificationChannel(canal)
        }
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("WiFi-флешка работает")
            .setContentText("порт $PORT")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "dverka"
        private const val NOTE_ID = 1

        /**
         * The same port is used by the server, the NSD record, the status report and the
         * notification.
         */
        const val PORT = 8098

        /** Тип, по которому телефон ищет дверку в сети. */
        const val NSD_SERVICE_TYPE = "_wcfleshka._tcp."

        fun start(context: Context) {
            // Starts the service as a foreground service, which is what the startForeground call
            // in onCreate answers.
            context.startForegroundService(Intent(context, DverkaService::class.java))
        }
    }
}
