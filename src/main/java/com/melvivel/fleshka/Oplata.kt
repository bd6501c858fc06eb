package com.melvivel.fleshka

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import com.melvivel.flashka.Dostup
import com.melvivel.flashka.ObmenDostupa
import com.melvivel.dverka.PendingOverlay
import com.melvivel.dverka.TvDostup

import java.security.MessageDigest

import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus

// Оплата: пробный период, покупки в RuStore, локальная запись и доступ, который помнит ТВ.
object Oplata {
    const val TAG = "Oplata"
    const val MESYAC = "fleshka_month"
    const val GOD = "fleshka_year"
    const val NAVSEGDA = "fleshka_forever"

    // «навсегда» для локальной записи
    private const val NAVECHNO = Long.MAX_VALUE
    private const val VERIM_MS = 30 * 60 * 1000L
    private lateinit var zapis: SharedPreferences
    private lateinit var proba: Proba

    // последний ответ о покупке и когда он получен
    @Volatile private var otkryto = false
    @Volatile private var kogda = 0L
    @Volatile private var otvetByl = false
    @Volatile private var tekTv: String? = null  // с каким ТВ сейчас связь
    // окно оплаты открыто только одно
    private var okno = false
    // что продолжить, когда оплата пришла
    private var zhdyot: (() -> Unit)? = null
    private val ui = Handler(Looper.getMainLooper())
    private var nomer = ""

    fun ustanovit(ctx: Context) {
        zapis = ctx.getSharedPreferences("oplata", Context.MODE_PRIVATE)
        // проба на 3 дня
        proba = Proba(object : Proba.Pamyat {
            override fun get(klyuch: String) = zapis.getLong(klyuch, 0L)
            override fun put(klyuch: String, znachenie: Long) { zapis.edit().putLong(klyuch, znachenie).apply() }
        }, 259_200_000L)

        // ANDROID_ID can be null, and that is treated like an empty string.
        nomer = otpechatok(Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "")

        Dostup.proverka = { a, dalshe -> vorota(a, dalshe) }
        // блокировка только после ответа о покупке: не оплачено, ТВ не помнит, проба кончилась
        Dostup.zablokirovan = { otvetByl && !oplacheno() && tvDo() <= System.currentTimeMillis() && !proba.idyot() }
        Dostup.proveritSeichas = { proverit { } }
        Dostup.privetstvie = { a -> privetstvie(a) }
        Dostup.nadpis = { nadpis() }
        Dostup.otkrytOplatu = { a -> otkrytOkno(a) }
        Dostup.otvetTv = { o ->
            if (o.isNotEmpty()) Schet.raz("svyaz_tv")
            val tv = ObmenDostupa.tvIz(o)
            tekTv = tv
            ObmenDostupa.izOtveta(o, nomer)?.let {
                if (it > 0 && tv != null)
                    // A value of 1e15 ms or more means "forever" and is stored as Long.MAX_VALUE.
                    // Otherwise the record is the TV's remaining time added to now, kept per TV
                    // under its own key.
                    zapis.edit().putLong("tv_do_$tv", doIz(it)).apply()
            }
            // ТВ прислал, сколько он помнит телефон, — проба сдвигается по нему
            Proba.izOtveta(o)?.let { ms ->
                if (proba.otTv(ms)) {
                    Log.i("Oplata", "ТВ помнит телефон ${ms / 60000} мин — проба с ${proba.nachalo()}")
                    true
                } else false
            } ?: false
        }
        // На телевизоре проба и покупка этого устройства — доступ телевизора; телефон может
        // сказать свой доступ (с верной подписью), и телевизор помнит больший из двух.
        val app = ctx.applicationContext
        TvDostup.telefonSkazal = { ms ->
            val do_ = doIz(ms)
            if (do_ > zapis.getLong("telefon_do", 0L)) zapis.edit().putLong("telefon_do", do_).apply()
        }
        TvDostup.tvOstalos = { maxOf(svoyDostupMs(), ostalosDo(zapis.getLong("telefon_do", 0L))) }
        TvDostup.mozhno = { (TvDostup.tvOstalos?.invoke() ?: 0L) > 0 }
        TvDostup.nelzya = { PendingOverlay.plashka(app, TvDostup.NELZYA_TEKST) }
        TvDostup.privetstvie = Dostup.privetstvie
        TvDostup.nadpis = { nadpis().orEmpty() }
        TvDostup.otkrytOplatu = Dostup.otkrytOplatu
        // к пингу: отпечаток телефона, сколько доступа осталось и подпись
        Dostup.kPingu = {
            if (nomer.isEmpty()) "" else {
                val ms = svoyDostupMs()
                val podpis = ObmenDostupa.podpis(nomer, ms)
                "&id=$nomer&ostalos=$ms&podpis=$podpis"
            }
        }
    }

    // отпечаток телефона: первые 10 байт SHA-256 от ANDROID_ID в hex
    private fun otpechatok(androidId: String): String {
        // With no ANDROID_ID the fingerprint stays empty, and kPingu then sends nothing.
        if (androidId.isEmpty()) return ""
        // 10 bytes give 20 hex characters.
        val khesh = MessageDigest.getInstance("SHA-256")
            .digest("fleshka-proba:$androidId".toByteArray()).take(10)
            .joinToString("") { "%02x".format(it) }
        return khesh
    }

    private fun oplacheno() = oplachenoDo() > System.currentTimeMillis()

    // до какого срока помнит подключённый телевизор
    private fun tvDo(): Long {
        val ms = tekTv ?: return 0
        return zapis.getLong("tv_do_$ms", 0)
    }

    // сколько доступа осталось у телефона: оплата или проба, что больше
    private fun svoyDostupMs(): Long {
        val dotyanul = ostalosDo(oplachenoDo())
        return maxOf(proba.ostalos(), dotyanul)
    }

    // остаток доступа в мс → срок записи; «навсегда» (от ObmenDostupa.NAVSEGDA) — NAVECHNO
    private fun doIz(ms: Long) = if (ms >= ObmenDostupa.NAVSEGDA) NAVECHNO else System.currentTimeMillis() + ms

    // срок записи → остаток доступа в мс, не меньше 0; NAVECHNO — ObmenDostupa.NAVSEGDA
    private fun ostalosDo(do_: Long) =
        if (do_ == NAVECHNO) ObmenDostupa.NAVSEGDA else (do_ - System.currentTimeMillis()).coerceAtLeast(0)

    // при первом запуске один раз объяснить про пробный период, через 4 секунды
    private fun privetstvie(a: Activity) {
        proba.nachat()
        // The trial is started before any check, so its start is recorded even when no greeting
        // follows.
        if (oplacheno() || zapis.getBoolean("privet", false)) return
        if (!proba.idyot()) return
        ui.postDelayed({
            // Conditions are checked again after the 4 s delay, because the activity may close or
            // a payment may arrive meanwhile.
            if (a.isFinishing || a.isDestroyed) return@postDelayed
            if (!proba.idyot()) return@postDelayed
            if (oplacheno()) return@postDelayed
            if (zapis.getBoolean("privet", false)) return@postDelayed
            // The flag is saved before showing, so the greeting appears at most once.
            zapis.edit().putBoolean("privet", true).apply()
            AlertDialog.Builder(a)
                .setTitle("3 дня — бесплатно")
                .setMessage(
                    "WiFi-флешка открыта полностью на 3 дня: " +
                        "без оплаты и без карты.\n\n" +
                        "Потом выберете, как удобнее: месяц, год или навсегда."
                )
                .setPositiveButton("Понятно", null)
                .show()
        }, 4000)
    }

    // строка о пробном периоде; null, если оплачено или ТВ помнит дольше пробы
    private fun nadpis(): String? {
        // The label is hidden when the remembered TV access outlasts the remaining trial.
        if (oplacheno() || tvDo() > System.currentTimeMillis() + proba.ostalos()) return null
        proba.idyot()
        return if (proba.idyot()) {
            val dn = proba.dney()
            "🎁 Пробный период: ещё $dn ${dnya(dn)}  ›"
        } else "Пробный период закончился — выбрать оплату  ›"
    }
    private fun dnya(n: Int) = when (n) {
        1 -> "день"
        2, 3, 4 -> "дня"
        else -> "дней"
    }

    fun probaIdyot() = proba.idyot()

    private fun otkrytOkno(a: Activity) {
        // The flag is reset only by oknoZakryto.
        if (okno) return
        okno = true
        Schet.raz("okno_oplaty")
        a.startActivity(Intent(a, OplataActivity::class.java))
    }

    // пустить дальше, если есть доступ; иначе открыть окно оплаты и продолжить после неё
    private fun vorota(a: Activity, dalshe: () -> Unit) {
        Schet.raz("pokaz")
        // недавний ответ о покупке не проверять снова
        if (otkryto && System.currentTimeMillis() - kogda < VERIM_MS) { dalshe(); return }
        proba.nachat()
        if (proba.idyot()) { dalshe(); return }
        if (tvDo() > System.currentTimeMillis()) { dalshe(); return }
        // Only the latest waiting action is kept. A second call replaces the first.
        proverit { zaplacheno ->
            if (zaplacheno) dalshe() else { zhdyot = dalshe; otkrytOkno(a) }
        }
    }

    private fun oplachenoDo() = zapis.getLong("do", 0L)

    // есть ли покупка: сначала RuStore, потом локальная запись.
    // otvet всегда приходит на главный поток.
    fun proverit(otvet: (Boolean) -> Unit) {
        RuStorePayClient.getInstance().getPurchaseInteractor().getPurchases()
            .addOnSuccessListener { pokupki ->
                val uchest = uchest(pokupki)
                val svod = pokupki.joinToString { p ->
                    val tip = p.javaClass.simpleName
                    "$tip:${p.status}" + if (p.sandbox) "/песочница" else ""
                }
                Log.i("Oplata", "покупок ${pokupki.size}, доступ: $uchest — $svod")
                if (uchest) itog(true, otvet) else poZapisi(otvet)
            }
            .addOnFailureListener { e ->
                Log.w("Oplata", "RuStore не ответил: " + e.toString())
                // When RuStore fails, only the local record decides.
                poZapisi(otvet)
            }
    }

    private fun poZapisi(otvet: (Boolean) -> Unit) {
        val z = oplacheno()
        Log.i("Oplata", "по записи на телефоне: оплачено до ${oplachenoDo()}, доступ: $z")
        itog(z, otvet)
    }

    private fun itog(ok: Boolean, otvet: (Boolean) -> Unit) {
        // State is set on the calling thread before posting, so Dostup.zablokirovan sees the
        // answer even before otvet runs on the main thread.
        otkryto = ok; kogda = System.currentTimeMillis(); otvetByl = true
        ui.post { otvet(ok) }
    }

    // есть ли действующая покупка (песочница не считается). Снимает запись при
    // возврате «навсегда» или прерванной подписке и продлевает её по действующим покупкам.
    private fun uchest(pokupki: List<Purchase>): Boolean {
        // Sandbox purchases neither grant nor remove access.
        val zhivye = pokupki.filter { if (!it.sandbox) true else { false } }
        if (zhivye.size != pokupki.size)
            Log.i("Oplata", "из них в песочнице: ${pokupki.size - zhivye.size} — не считаю")
        val navsegdaOtozvali = zhivye.any { it is ProductPurchase
            && it.productId.value == NAVSEGDA
            && it.status in setOf(ProductPurchaseStatus.REFUNDED, ProductPurchaseStatus.REFUNDING, ProductPurchaseStatus.REVERSED) }
        val podpiskuOtozvali = zhivye.any { it is SubscriptionPurchase
            && it.productId.value in setOf(MESYAC, GOD) && it.status == SubscriptionPurchaseStatus.TERMINATED }
        // "Forever" is cleared only when the record holds MAX_VALUE. A terminated subscription
        // clears only a finite record that is still in the future, so neither case wipes the other
        // kind.
        if (navsegdaOtozvali && oplachenoDo() == Long.MAX_VALUE) {
            Log.i("Oplata", "RuStore: «навсегда» возвращено — снимаю запись")
            zapis.edit().putLong("do", 0L).apply()
        } else if (podpiskuOtozvali && System.currentTimeMillis() + 1L <= oplachenoDo() && oplachenoDo() < Long.MAX_VALUE) {
            Log.i("Oplata", "RuStore: подписка прервана — снимаю запись")
            zapis.edit().putLong("do", 0L).apply()
        }
        val seichas = System.currentTimeMillis()
        var est = false
        // This runs after the clearing above, so a purchase that is still active restores the
        // record in the same pass.
        for (x in zhivye) {
            val do_ = when (x) {
                is SubscriptionPurchase -> if (x.productId.value in setOf(MESYAC, GOD) &&
                    x.status == SubscriptionPurchaseStatus.ACTIVE &&
                    x.expirationDate.time > seichas) x.expirationDate.time else null
                is ProductPurchase -> if (x.productId.value == NAVSEGDA &&
                    x.status == ProductPurchaseStatus.CONFIRMED) NAVECHNO else null
                else -> null
            }
            if (do_ != null) {
                // The record only moves forward. An older expiry never shortens a later one.
                if (do_ > oplachenoDo()) zapis.edit().putLong("do", do_).apply()
                est = true
            }
        }
        return est
    }

    // окно оплаты закрыто; если оплатили — продолжить отложенное действие
    fun oknoZakryto(oplacheno: Boolean) {
        okno = false
        // The action is taken and cleared before running, so it runs at most once. If payment did
        // not happen, it is dropped.
        val dalshe = zhdyot
        zhdyot = null
        if (oplacheno) Schet.raz("oplata")
        if (oplacheno && dalshe != null) ui.post { dalshe() }
    }
}
