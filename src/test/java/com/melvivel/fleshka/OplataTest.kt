/*
 * Robolectric tests of the access gate and payment: the trial, the payment window, store checks
 * that revoke a paid record, TV answers that extend the trial or grant access, and the trial
 * label. Tests drive Dostup and Oplata directly, and they set or read stored values in the oplata
 * preferences. The store is the stub that reports no purchases unless Pomoshch.magazin supplies
 * some. Pomoshch.sbros restores the stub and Oplata's static flags before and after each test.
 */
package com.melvivel.fleshka

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.melvivel.flashka.Dostup
import com.melvivel.flashka.MainActivity
import com.melvivel.flashka.ObmenDostupa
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
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class OplataTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Preferences where the code under test keeps its state. Tests write keys here to set up a
     * case and read them back to check the result.
     */
    private val zapis: SharedPreferences = app.getSharedPreferences("oplata", Context.MODE_PRIVATE)
    /**
     * One day in milliseconds: 86,400,000.
     */
    private val den = 24 * 60 * 60 * 1000L
    private lateinit var ekran: Activity

    @Before fun ekran() {
        Pomoshch.sbros()
        ekran = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After fun sbros() = Pomoshch.sbros()

    /**
     * Moves the trial start four days back, past the trial length the label test implies. commit
     * writes it at once, so the next read sees it.
     */
    private fun probaKonchilas() = zapis.edit().putLong("proba_nachalo", System.currentTimeMillis() - 4 * den).commit()

    private fun pustit(): Boolean {
        var proshlo = false
        Dostup.pustit(ekran) { proshlo = true }
        // An always-true condition makes zhdat spin the main looper once, for 100 ms. This lets
        // the store's answer and any posted callback run before the flag is read.
        Pomoshch.zhdat("ответ магазина") { true }
        return proshlo
    }

    @Test fun vProbuVorotaPuskayut() {
        assertTrue(pustit())
        assertNull(shadowOf(ekran).nextStartedActivity)
    }

    @Test fun posleProbyBezOplatyOknoIZakrytieBezOplatyBrosaetDeystvie() {
        probaKonchilas()
        var proshlo = false
        Dostup.pustit(ekran) { proshlo = true }
        Pomoshch.zhdat("ответ магазина") { true }
        val okno = shadowOf(ekran).nextStartedActivity
        assertEquals(OplataActivity::class.java.name, okno.component!!.className)
        // While the payment window is pending, Dostup reports blocked.
        assertTrue(Dostup.blok())

        val oplata = Robolectric.buildActivity(OplataActivity::class.java, okno).setup()
        // покупка в заглушке не проходит — окно остаётся и говорит об этом
        Pomoshch.knopka(oplata.get().window.decorView, "Месяц")!!.performClick()
        // The stub's purchase call always fails, so the window must stay open and show the
        // failure.
        Pomoshch.zhdat("ответ об оплате") { "Оплата не прошла" in Pomoshch.teksty(oplata.get()) }
        assertFalse(oplata.get().isFinishing)
        Pomoshch.knopka(oplata.get().window.decorView, "Закрыть")!!.performClick()
        oplata.pause().stop().destroy()
        // отложенное действие брошено: и поздняя оплата его уже не выполнит
        Oplata.oknoZakryto(true)
        Pomoshch.zhdat("после окна") { true }
        assertFalse(proshlo)
    }

    @Test fun oplataPustaetIZapisyvaetsya() {
        probaKonchilas()
        // покупка в окне оплаты проходит — окно закрывается, и ждущее действие выполняется
        var proshlo = false
        Dostup.pustit(ekran) { proshlo = true }
        Pomoshch.zhdat("окно оплаты") { true }
        val oplata = Robolectric.buildActivity(OplataActivity::class.java, shadowOf(ekran).nextStartedActivity).setup()
        // magazin replaces only the purchase list, and purchase() still fails as in the stub. So
        // the only difference from the previous test is a CONFIRMED lifetime purchase in the list.
        Pomoshch.magazin(ProductPurchase(ProductId(Oplata.NAVSEGDA), ProductPurchaseStatus.CONFIRMED))
        Pomoshch.knopka(oplata.get().window.decorView, "Навсегда")!!.performClick()
        Pomoshch.zhdat("оплата") { oplata.get().isFinishing }
        oplata.pause().stop().destroy()
        Pomoshch.zhdat("действие") { proshlo }
        // A lifetime purchase is stored under do as Long.MAX_VALUE, an end time that never passes.
        assertEquals(Long.MAX_VALUE, zapis.getLong("do", 0))

        // оплаченная запись на телефоне пускает и без магазина
        Pomoshch.sbros()
        // After the reset the store reports nothing again. A do time one day ahead must on its own
        // let the action through and remove the trial label.
        zapis.edit().putLong("do", System.currentTimeMillis() + den).commit()
        assertTrue(pustit())
        assertNull(Dostup.nadpis!!())
    }

    @Test fun vozvratIPrervannayaPodpiskaSnimayutZapis() {
        zapis.edit().putLong("do", Long.MAX_VALUE).commit()
        // A refunded lifetime purchase must clear the stored access: do falls to 0 and the check
        // reports false.
        Pomoshch.magazin(ProductPurchase(ProductId(Oplata.NAVSEGDA), ProductPurchaseStatus.REFUNDED))
        var itog: Boolean? = null
        Oplata.proverit { itog = it }
        Pomoshch.zhdat("проверка") { itog != null }
        assertEquals(false, itog)
        assertEquals(0L, zapis.getLong("do", -1))

        zapis.edit().putLong("do", System.currentTimeMillis() + 10 * den).commit()
        // A terminated subscription clears the record even though its expiration date is still ten
        // days ahead.
        Pomoshch.magazin(SubscriptionPurchase(ProductId(Oplata.MESYAC), SubscriptionPurchaseStatus.TERMINATED,
            Date(System.currentTimeMillis() + 10 * den)))
        itog = null
        Oplata.proverit { itog = it }
        Pomoshch.zhdat("проверка") { itog != null }
        assertEquals(false, itog)
        assertEquals(0L, zapis.getLong("do", -1))
    }

    @Test fun otvetTvSdvigaetProbuIDostupPoTv() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // ANDROID_ID is set before ustanovit, so the ping text carries an id. The signature
        // further down is computed for that id.
        Oplata.ustanovit(app)
        val id = Regex("id=([0-9a-f]+)").find(Dostup.kPingu!!())!!.groupValues[1]
        val bylo = System.currentTimeMillis()
        zapis.edit().putLong("proba_nachalo", bylo).commit()

        // A TV that has known the phone for two days moves the trial start two days back and
        // returns true. The 1000 ms tolerance covers time elapsed during the test.
        assertTrue(Dostup.otvetTv!!("OK 1.0 svobodno=5 proba=${2 * den}"))
        assertEquals(bylo - 2 * den, zapis.getLong("proba_nachalo", 0), 1000.0)
        // ТВ знает телефон меньше, чем идёт проба, — ничего не меняется
        assertFalse(Dostup.otvetTv!!("OK 1.0 svobodno=5 proba=${den}"))

        // A dostup grant signed with ObmenDostupa.podpis for this id and amount is stored per TV
        // as tv_do_ plus the TV name, here now + 5000 ms.
        Dostup.otvetTv!!("OK proba=0 dostup=5000 podpis=${ObmenDostupa.podpis(id, 5000)} tv=abc1")
        assertEquals(System.currentTimeMillis() + 5000, zapis.getLong("tv_do_abc1", 0), 1000.0)
        // The same grant with a signature that does not match stores nothing for that TV.
        Dostup.otvetTv!!("OK proba=0 dostup=5000 podpis=0000000000000000 tv=abc2")
        assertEquals(0L, zapis.getLong("tv_do_abc2", 0))
    }

    @Test fun nadpisProby() {
        // The expected labels imply a three-day trial counted in whole days rounded up. Three days
        // minus 2 days and 1 s still shows 1 day, and four days in, the label offers payment.
        assertEquals("🎁 Пробный период: ещё 3 дня  ›", Dostup.nadpis!!())
        zapis.edit().putLong("proba_nachalo", System.currentTimeMillis() - 2 * den - 1000).commit()
        assertEquals("🎁 Пробный период: ещё 1 день  ›", Dostup.nadpis!!())
        probaKonchilas()
        assertEquals("Пробный период закончился — выбрать оплату  ›", Dostup.nadpis!!())
    }

    @Test fun tracerBeryotDannyeSborki() {
        // TracerApplicationManifest must report the same build values that PackageManager gives
        // for the installed package.
        val m = TracerApplicationManifest()
        val paket = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals(app.packageName, m.applicationId())
        assertEquals(paket.versionName, m.versionName())
        assertEquals(paket.longVersionCode, m.longVersionCode())
    }

    /**
     * Compares Long times as doubles within a tolerance in ms. Millisecond clock values are far
     * below 2^53, so the conversion to double is exact.
     */
    private fun assertEquals(ozhidal: Long, bylo: Long, dopusk: Double) =
        org.junit.Assert.assertEquals(ozhidal.toDouble(), bylo.toDouble(), dopusk)
}
