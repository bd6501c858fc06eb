/*
 * Robolectric tests of DverkaService's HTTP endpoints on loopback, plus the boot and install
 * receivers, the file provider and the pending-file screens. podnyat creates the service and polls
 * until PORT accepts a connection. http writes a raw HTTP/1.1 request with an explicit
 * Content-Length and an optional Klyuch header, half-closes the socket, and splits the reply into
 * status and body. PendingQueue is drained before each test and the service is destroyed after it,
 * because the queue and the port outlive a single test.
 */
package com.melvivel.dverka

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.view.WindowManager
import com.melvivel.fleshka.Pomoshch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.net.Socket
import java.net.URLEncoder
import com.melvivel.flashka.ObmenDostupa as TelefonObmen

@RunWith(RobolectricTestRunner::class)
class DverkaServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var sluzhba: ServiceController<DverkaService>? = null
    private val papka get() = Installer.papkaPolucheno(app)

    /**
     * Drains leftovers so files queued in one test don't appear in another.
     */
    @Before fun pusto() { while (PendingQueue.next() != null) Unit }

    @After fun stop() { sluzhba?.destroy() }

    private fun podnyat() {
        sluzhba = Robolectric.buildService(DverkaService::class.java).create()
        Pomoshch.zhdat("порт") { runCatching { Socket("127.0.0.1", DverkaService.PORT).close() }.isSuccess }
    }

    /** Запрос на loopback как есть; тело можно оборвать раньше заявленной длины. */
    private fun http(zapros: String, telo: ByteArray = ByteArray(0), klyuch: Boolean = true,
                     dlina: Int = telo.size): Pair<Int, String> = Socket("127.0.0.1", DverkaService.PORT).use { s ->
        val zag = "$zapros HTTP/1.1\r\nHost: tv\r\nContent-Length: $dlina\r\n" +
            (if (klyuch) "${Klyuch.HEADER}: ${Klyuch.ZNACHENIE}\r\n" else "") + "\r\n"
        // dlina may exceed telo.size, and that mismatch is how the truncated-upload case is built.
        s.getOutputStream().apply { write(zag.toByteArray()); write(telo); flush() }
        // Half-closing tells the server the body has ended, and then the whole reply is read to
        // EOF.
        s.shutdownOutput()
        val otvet = s.getInputStream().readBytes().toString(Charsets.UTF_8)
        // "HTTP/1.1 200 OK\r\n…" gives the text between the first two spaces, "200", and the body
        // after the blank line.
        otvet.substringAfter(' ').substringBefore(' ').toInt() to otvet.substringAfter("\r\n\r\n")
    }

    @Test fun statusIZhurnal() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.monolit.tv"; versionName = "2.0"; longVersionCode = 5
        })
        podnyat()
        // The status page must list the installed package as label, versionName, versionCode in
        // parentheses and the package name in brackets.
        assertTrue(http("GET /").second.contains("МОНОЛИТ (ТВ): 2.0 (5)  [com.monolit.tv]"))
        assertTrue(http("GET /log").second.contains("дверка запущена"))
    }

    @Test fun pingSvoegoIChuzhogo() {
        podnyat()
        val id = "0123456789abcdef0123"
        val navsegda = TelefonObmen.NAVSEGDA
        // A ping with name, id, ostalos = NAVSEGDA and its podpis must make Svyaz remember the
        // name, return a proba= field and a signature the phone side accepts, and set
        // TvDostup.tvOstalos to the same value.
        val svoy = http("GET /ping?kto=" + URLEncoder.encode("Пиксель", "UTF-8") +
            "&id=$id&ostalos=$navsegda&podpis=${TelefonObmen.podpis(id, navsegda)}").second
        assertEquals("Пиксель", Svyaz.kto())
        assertTrue(svoy, Regex(" proba=\\d+ ").containsMatchIn(svoy))
        // телефон сказал «навсегда» с верной подписью — телевизор помнит, и его подпись верна у телефона
        assertEquals(navsegda, TelefonObmen.izOtveta(svoy, id))
        assertEquals(TvDostup.tvOstalos!!(), navsegda)

        // Without the header, the reply must match exactly "OK <token> svobodno=<digits>", with no
        // proba field.
        val chuzhoy = http("GET /ping?kto=Vor&id=$id", klyuch = false).second
        assertTrue(chuzhoy, Regex("^OK \\S+ svobodno=\\d+$").matches(chuzhoy))
    }

    @Test fun priyomIOtkazy() {
        podnyat()
        // The "../" and "?" in the name must not survive: the file lands inside papka as
        // "_секрет_.txt".
        assertEquals(200 to "Файл «_секрет_.txt» лежит на телевизоре.",
            http("POST /upload?name=" + URLEncoder.encode("../секрет?.txt", "UTF-8"), "тайна".toByteArray()))
        assertEquals("тайна", File(papka, "_секрет_.txt").readText())

        // A request without the header gets 404.
        assertEquals(404, http("POST /upload?name=a.txt", "x".toByteArray(), klyuch = false).first)
        // The request declares 1000 bytes but sends 10, so it gets 400, and neither the target
        // file nor any .part file is left behind.
        assertEquals(400 to "файл дошёл не целиком", http("POST /upload?name=obryv.txt", ByteArray(10), dlina = 1000))
        assertFalse(File(papka, "obryv.txt").exists())
        assertTrue(papka.listFiles()!!.none { it.name.endsWith(".part") })

        // проба телевизора кончилась, оплаты и слова телефона нет — 402
        app.getSharedPreferences("oplata", Context.MODE_PRIVATE).edit()
            .putLong("proba_nachalo", System.currentTimeMillis() - 4 * 86_400_000L).commit()
        // Trial start set four days back in the "oplata" prefs, with no payment and no word from a
        // phone, must give 402 with NELZYA_TEKST.
        assertEquals(402 to TvDostup.NELZYA_TEKST, http("POST /upload?name=b.txt", "x".toByteArray()))

        // тело по частям туда, где оно держится в памяти, — не больше 16 МБ
        val otvet = Socket("127.0.0.1", DverkaService.PORT).use { s ->
            s.getOutputStream().write("POST /nichego HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n1000001\r\n".toByteArray())
            s.shutdownOutput()
            s.getInputStream().readBytes().decodeToString()
        }
        assertTrue(otvet, otvet.startsWith("HTTP/1.1 400"))
    }

    @Test fun ustanovkaIUdalenie() {
        podnyat()
        // Without the header, install and uninstall both get 404 and no installer session is
        // created.
        assertEquals(404, http("POST /install", ByteArray(5000), klyuch = false).first)
        assertEquals(404, http("POST /uninstall?pkg=com.monolit.tv", klyuch = false).first)
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
        // A 10-byte body is rejected with 400, while a 5000-byte body is accepted and opens
        // exactly one session.
        assertEquals(400, http("POST /install", ByteArray(10)).first)
        assertEquals(200, http("POST /install", ByteArray(5000) { it.toByte() }).first)
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        assertEquals(400 to "нужен ?pkg=имя.пакета", http("POST /uninstall"))
    }

    @Test fun zagruzkaPodnimaetSluzhbuNoNePosleVyhoda() {
        // Boot starts the service; after Vyhod.vyyti a package-replaced broadcast must not start
        // it, and vernutsya restores the state for other tests.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(DverkaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Vyhod.vyyti(app)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(app).nextStartedService)
        Vyhod.vernutsya(app)
    }

    @Test fun rezultatUstanovkiOtkryvaetPodtverzhdenie() {
        val okno = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_PENDING_USER_ACTION with EXTRA_INTENT must start that intent with
        // FLAG_ACTIVITY_NEW_TASK, which is needed when starting an activity from a non-activity
        // context.
        InstallResultReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, okno))
        val otkryto = shadowOf(app).nextStartedActivity
        assertEquals(okno.action, otkryto.action)
        assertTrue(otkryto.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun provayderOtdayotFaylINeVyhoditIzPapki() {
        val f = File(papka, "prog.apk").apply { writeText("apk") }
        Robolectric.setupContentProvider(FaylProvider::class.java, FaylProvider.avtoritet(app))
        assertEquals("apk", app.contentResolver.openInputStream(FaylProvider.uri(app, f))!!.use { it.readBytes().decodeToString() })
        assertEquals("application/vnd.android.package-archive", app.contentResolver.getType(FaylProvider.uri(app, f)))
        File(papka.parentFile, "chuzhoy.txt").writeText("нет")
        // An encoded slash in "..%2F" tries to reach a file beside papka, and opening it must
        // fail.
        val naruzhu = FaylProvider.uri(app, f).buildUpon().path("/..%2Fchuzhoy.txt").build()
        assertTrue(runCatching { app.contentResolver.openInputStream(naruzhu) }.isFailure)
    }

    @Test fun ostavsheesyaVIncomingPredlagaetsya() {
        val incoming = File(app.filesDir, "incoming").apply { mkdirs() }
        val da = File(incoming, "da.txt").apply { writeText("da") }
        val net = File(incoming, "net.txt").apply { writeText("net") }
        // A dot-prefixed .part file in papka must be deleted when the service starts.
        val oborvannyy = File(papka, ".kino.mkv.part").apply { writeText("kin") }
        podnyat()
        assertFalse(oborvannyy.exists())
        val ekran = shadowOf(app).nextStartedActivity
        assertEquals(PendingFileActivity::class.java.name, ekran.component!!.className)
        val podtverzhdenie = Robolectric.buildActivity(PendingFileActivity::class.java, ekran).setup().get()
        // The two files from incoming can come in either order, so the test reads the shown name
        // and accepts da.txt and rejects net.txt; afterwards only da.txt exists, in papka.
        val pervyy = if ("da.txt" in Pomoshch.teksty(podtverzhdenie)) "✔   Принять" else "✖   Отклонить"
        Pomoshch.knopka(podtverzhdenie.window.decorView, pervyy)!!.performClick()
        Pomoshch.knopka(podtverzhdenie.window.decorView,
            if (pervyy == "✔   Принять") "✖   Отклонить" else "✔   Принять")!!.performClick()
        assertTrue(podtverzhdenie.isFinishing)
        assertEquals("da", File(papka, "da.txt").readText())
        assertFalse(da.exists() || net.exists() || File(papka, "net.txt").exists())
    }

    @Test fun kartochkaPerezhivaetPovorot() {
        PendingQueue.add(File(app.filesDir, "incoming/kot.jpg").apply { parentFile!!.mkdirs(); writeText("kot") })
        val ekran = Robolectric.buildActivity(PendingFileActivity::class.java).setup()
        // recreate stands in for a rotation; the card must still show kot.jpg afterwards.
        ekran.recreate()
        assertTrue(Pomoshch.teksty(ekran.get()).contains("kot.jpg"))
    }

    @Test fun podtverzhdeniePoverhVsegoIPlashka() {
        // Granting overlay permission makes PendingFile.offer show the card as a window, which the
        // test finds in the window manager's view list.
        ShadowSettings.setCanDrawOverlays(true)
        val okna = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val f = File(app.filesDir, "incoming/more.jpg").apply { parentFile!!.mkdirs(); writeText("jpg") }
        PendingFile.offer(app, f)
        Pomoshch.zhdat("карточка") { okna.views.isNotEmpty() }
        Pomoshch.knopka(okna.views.single(), "✔   Принять")!!.performClick()
        Pomoshch.zhdat("решение") { okna.views.isEmpty() }
        assertEquals("jpg", File(papka, "more.jpg").readText())

        // The banner must show "Принят файл" plus the file name on a second line, not the string
        // passed in.
        PendingOverlay.plashka(app, "Принято: more.jpg")
        Pomoshch.zhdat("плашка") { okna.views.isNotEmpty() }
        assertTrue(Pomoshch.teksty(okna.views.single()).contains("Принят файл\nmore.jpg"))
    }
}
