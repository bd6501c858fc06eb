/*
 * Robolectric tests of the TV main screen and its file viewer. The first test checks that startup
 * starts DverkaService and shows the empty placeholder, that a dropped file opens ProsmotrActivity
 * with its path, that the status follows Svyaz.otmetit, and that exit finishes the screen and
 * marks Vyhod. The others check that DPAD_RIGHT in the viewer moves to the next file and that an
 * APK is handed to a registered viewer through a FaylProvider URI. Files are written straight into
 * Installer.papkaPolucheno, the same folder the screen lists.
 */
package com.melvivel.dverka

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.KeyEvent
import com.melvivel.fleshka.Pomoshch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DverkaActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val papka get() = Installer.papkaPolucheno(app)

    @Test fun ekranPodnimaetSluzhbuIOtkryvaetFayl() {
        val upravlenie = Robolectric.buildActivity(DverkaActivity::class.java).setup()
        val ekran = upravlenie.get()
        assertEquals(DverkaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(Pomoshch.teksty(ekran).contains("Пока ничего не принято"))

        val f = File(papka, "leto.jpg").apply { writeText("jpg") }
        // The pause/resume cycle is needed because the list is rebuilt only in onResume.
        upravlenie.pause().resume()
        Pomoshch.knopka(ekran.window.decorView, "leto.jpg")!!.performClick()
        val prosmotr = shadowOf(ekran).nextStartedActivity
        assertEquals(ProsmotrActivity::class.java.name, prosmotr.component!!.className)
        assertEquals(f.absolutePath, prosmotr.getStringExtra(ProsmotrActivity.PUT))

        Svyaz.otmetit("Пиксель")
        // Polls with zhdat because the status changes only on the next one-second check.
        Pomoshch.zhdat("телефон на связи") { "На связи: телефон «Пиксель»" in Pomoshch.teksty(ekran) }
        Pomoshch.knopka(ekran.window.decorView, "Выход")!!.performClick()
        assertTrue(ekran.isFinishing && Vyhod.vyshel(app))
    }

    @Test fun prosmotrListaetKlavishami() {
        // a.txt gets an mtime far in the past, so b.txt, written now, is newer; DPAD_RIGHT from
        // a.txt is expected to show b.txt's text.
        val staryy = File(papka, "a.txt").apply { writeText("первый"); setLastModified(1_000_000) }
        File(papka, "b.txt").apply { writeText("второй") }
        val prosmotr = Robolectric.buildActivity(ProsmotrActivity::class.java,
            Intent(app, ProsmotrActivity::class.java).putExtra(ProsmotrActivity.PUT, staryy.absolutePath)).setup().get()
        assertTrue(Pomoshch.teksty(prosmotr).contains("первый"))
        prosmotr.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(Pomoshch.teksty(prosmotr).contains("второй"))
    }

    @Test fun apkOtdayotsyaProvodniku() {
        val apk = File(papka, "igra.apk").apply { writeText("apk") }
        val vid = Intent(Intent.ACTION_VIEW).setDataAndType(FaylProvider.uri(app, apk), "application/vnd.android.package-archive")
        // Registers a resolver for exactly this ACTION_VIEW intent so the button finds an
        // activity; the started intent must carry that package and the same URI.
        shadowOf(app.packageManager).addResolveInfoForIntent(vid, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.lonelycatgames.Xplore"; name = "Xplore" }
        })
        val ekran = Robolectric.buildActivity(DverkaActivity::class.java).setup().get()
        Pomoshch.knopka(ekran.window.decorView, "Установить через проводник")!!.performClick()
        val otkryto = shadowOf(ekran).nextStartedActivity
        assertEquals("com.lonelycatgames.Xplore", otkryto.`package`)
        assertEquals(vid.data, otkryto.data)
    }
}
