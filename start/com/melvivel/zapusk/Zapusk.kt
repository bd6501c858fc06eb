/*
 * Starts the app in its host here, Robolectric, the way its users do: `tv` opens the TV main
 * screen and keeps its receiver serving on port 8098; `telefon` opens the phone's main screen,
 * hands it a TV at an address as NSD would and, given a file, sends it. The host's part only.
 */
package com.melvivel.zapusk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.provider.Settings
import com.melvivel.dverka.DverkaActivity
import com.melvivel.dverka.DverkaService
import com.melvivel.dverka.Installer
import com.melvivel.flashka.MainActivity
import com.melvivel.flashka.ServiceResolveListener
import com.melvivel.fleshka.FleshkaApp
import com.melvivel.fleshka.Pomoshch
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetAddress
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Zapusk {

    /** Устройство хоста: у телефона есть ANDROID_ID ещё до старта приложения. */
    class Telefon : FleshkaApp() {
        override fun onCreate() {
            Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5a9c0e41b7d2f386")
            super.onCreate()
        }
    }

    // главный поток хоста идёт в реальном времени
    private fun krutit(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms)
    }

    @Test fun tv() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(DverkaActivity::class.java).setup()
        // система поднимает службу, которую попросил экран
        Robolectric.buildService(DverkaService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        println("принятые файлы: " + Installer.papkaPolucheno(app))
        val sekund = System.getProperty("zapusk.sekund")?.toLongOrNull() ?: 0
        val konec = if (sekund > 0) System.currentTimeMillis() + sekund * 1000 else Long.MAX_VALUE
        var napechatano = 0
        while (System.currentTimeMillis() < konec) {
            krutit(200)
            val zhurnal = ShadowLog.getLogsForTag("Dverka")
            while (napechatano < zhurnal.size) println("дверка: " + zhurnal[napechatano++].msg)
        }
    }

    @Test @Config(application = Telefon::class) fun telefon() {
        val ekran = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val adres = System.getProperty("zapusk.adres").orEmpty().ifEmpty { "127.0.0.1:8098" }
        // NSD нашёл телевизор по этому адресу
        ServiceResolveListener(ekran).onServiceResolved(NsdServiceInfo().apply {
            serviceName = "WiFi-флешка ТВ"; serviceType = DverkaService.NSD_SERVICE_TYPE
            @Suppress("DEPRECATION") host = InetAddress.getByName(adres.substringBeforeLast(':'))
            port = adres.substringAfterLast(':').toInt()
        })
        for (i in 1..50) { krutit(100); if ("проверяю связь" !in Pomoshch.teksty(ekran)) break }
        val fayl = System.getProperty("zapusk.fayl").orEmpty()
        if (fayl.isNotEmpty()) {
            Pomoshch.knopka(ekran.window.decorView, "Отправить файл")?.performClick()
            krutit(100)
            // системный выбор файла отвечает заданным файлом
            shadowOf(ekran).nextStartedActivityForResult?.let {
                shadowOf(ekran).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(fayl))))
            }
            for (i in 1..600) { krutit(100); if ("Отправляю «" !in Pomoshch.teksty(ekran)) break }
        }
        println(Pomoshch.teksty(ekran).lines().filter { it.isNotBlank() }.joinToString("\n"))
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val itog = JUnitCore().run(Request.method(Zapusk::class.java, args.firstOrNull() ?: "tv"))
            itog.failures.forEach { println(it.trace) }
            exitProcess(if (itog.wasSuccessful()) 0 else 1)
        }
    }
}
