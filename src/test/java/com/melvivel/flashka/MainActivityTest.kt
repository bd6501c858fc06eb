/*
 * Robolectric tests of the phone's MainActivity: finding a TV, checking the link to it, and
 * sending it a file. Before each test, the store and Oplata state are reset and a fresh screen is
 * set up. tvNaydeno can start the real DverkaService on loopback. It then hands the screen a
 * resolved NSD record, as discovery would, so later steps reach that service over a real socket.
 */
package com.melvivel.flashka

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdServiceInfo
import com.melvivel.dverka.DverkaService
import com.melvivel.dverka.Installer
import com.melvivel.fleshka.Pomoshch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.InetAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var ekran: MainActivity
    /**
     * Set only when tvNaydeno starts the real service. It stays null in tests that use a port
     * nothing listens on, and then tvStop does nothing.
     */
    private var tv: ServiceController<DverkaService>? = null

    @Before fun ekran() {
        Pomoshch.sbros()
        ekran = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After fun tvStop() { tv?.destroy() }

    /** Телевизор этого же приложения на loopback — как его найдёт NSD. */
    private fun tvNaydeno(port: Int = DverkaService.PORT) {
        // Only the default port gets a live service. Any other port, such as 1, names a TV that no
        // service answers for.
        if (port == DverkaService.PORT) {
            tv = Robolectric.buildService(DverkaService::class.java).create()
            // Waits until the service accepts a connection, so the screen's first link check does
            // not race the service's startup.
            Pomoshch.zhdat("порт ТВ") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        }
        ServiceResolveListener(ekran).onServiceResolved(NsdServiceInfo().apply {
            serviceName = "WiFi-флешка Zal"; serviceType = DverkaService.NSD_SERVICE_TYPE
            @Suppress("DEPRECATION") host = InetAddress.getByName("127.0.0.1"); this.port = port
        })
        Pomoshch.zhdat("ТВ в списке") { ekran.naydeny.isNotEmpty() }
    }

    @Test fun naydennyyTvVybiraetsyaSam() {
        tvNaydeno(1)
        // The service name carries a prefix before Zal, yet the test expects the target to be
        // named Zal. It also expects that target to be chosen with no user action.
        assertEquals(MainActivity.TvTarget("Zal", "127.0.0.1", 1), ekran.target)
        assertTrue(Pomoshch.teksty(ekran).contains("✔ Zal"))
    }

    @Test fun svyazSZhivymIMertvymTv() {
        tvNaydeno()
        Pomoshch.zhdat("на связи") { "на связи · свободно" in Pomoshch.teksty(ekran) }
        assertTrue(ekran.tvSvobodno!! > 0)

        // Switching to a target on port 1, where nothing listens, must turn the status into no
        // link.
        ekran.vybrat(MainActivity.TvTarget("Nikto", "127.0.0.1", 1), false)
        Pomoshch.zhdat("нет связи") { "нет связи" in Pomoshch.teksty(ekran) }
    }

    @Test fun otpravkaFaylaNaTv() {
        tvNaydeno()
        // Writes 2000 repeats of a five-character word, so the transfer is 10,000 characters
        // rather than a few bytes.
        val fayl = File.createTempFile("otpusk", ".txt").apply { writeText("море ".repeat(2000)) }
        Pomoshch.knopka(ekran.window.decorView, "Отправить файл")!!.performClick()
        val vybor = shadowOf(ekran).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, vybor.intent.action)
        // Answers the document picker as the system would, with a file URI for the temp file.
        shadowOf(ekran).receiveResult(vybor.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(fayl)))

        Pomoshch.zhdat("ответ ТВ") { "лежит на телевизоре" in Pomoshch.teksty(ekran) }
        assertTrue(Pomoshch.teksty(ekran).contains("Файл «${fayl.name}» лежит на телевизоре."))
        // The copy the service saved in its received folder must have the same content as the sent
        // file.
        assertEquals(fayl.readText(), File(Installer.papkaPolucheno(ekran), fayl.name).readText())
    }

    @Test fun bezTvOtpravkaGovoritVybrat() {
        Pomoshch.knopka(ekran.window.decorView, "Отправить файл")!!.performClick()
        assertTrue(Pomoshch.teksty(ekran).contains("Сначала выберите телевизор"))
        // With no target chosen, the click only shows a prompt and never starts the picker.
        assertEquals(null, shadowOf(ekran).nextStartedActivityForResult)
    }
}
