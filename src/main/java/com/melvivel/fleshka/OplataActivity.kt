/*
 * Purchase screen: three buttons each pass one of Oplata.MESYAC, Oplata.GOD or Oplata.NAVSEGDA to
 * RuStorePayClient's purchase interactor. Whether the store call succeeds or fails,
 * Oplata.proverit makes the decision. A positive check sets oplacheno and finishes the screen, and
 * a negative one shows a warning. onDestroy hands oplacheno to Oplata.oknoZakryto, so every way of
 * closing the screen reports there.
 */
package com.melvivel.fleshka

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.melvivel.dverka.Brand
import com.melvivel.dverka.Tv
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.ProductId

/**
 * Окно оплаты: месяц, год или навсегда. Выбор уходит в RuStore; после ответа
 * покупку проверяет [Oplata.proverit]. Закрытие окна — [Oplata.oknoZakryto].
 */
class OplataActivity : Activity() {

    /**
     * Stays false unless proverit confirms a purchase; it is read only in onDestroy.
     */
    private var oplacheno = false
    private lateinit var soobshchenie: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        val koren = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = Brand.ananasBackground()
            setPadding((24 * d).toInt(), (32 * d).toInt(), (24 * d).toInt(), (24 * d).toInt())
        }
        koren.addView(TextView(this).apply {
            text = "Откройте WiFi-флешку полностью:"
            textSize = 22f
            setTextColor(Tv.MINT)
        })
        soobshchenie = TextView(this).apply {
            textSize = 16f
            setTextColor(Tv.TREVOGA)
        }
        for ((nazvanie, tovar) in listOf(
            "Месяц" to Oplata.MESYAC, "Год" to Oplata.GOD, "Навсегда" to Oplata.NAVSEGDA)) {
            koren.addView(Tv.knopka(this, nazvanie) { kupit(tovar) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (56 * d).toInt())
                    .apply { topMargin = (16 * d).toInt() })
        }
        koren.addView(soobshchenie)
        koren.addView(Tv.knopka(this, "Закрыть", Tv.SINIY) { finish() },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (56 * d).toInt())
                .apply { topMargin = (24 * d).toInt() })
        setContentView(koren)
    }

    private fun kupit(tovar: String) {
        soobshchenie.text = "Открываю оплату…"
        // Success and failure both lead to proverit, so the store's callback alone never grants
        // access.
        RuStorePayClient.getInstance().getPurchaseInteractor().purchase(ProductId(tovar))
            .addOnSuccessListener { proverit() }
            .addOnFailureListener { proverit() }
    }

    // ответ магазина пришёл: решает проверка покупки
    private fun proverit() {
        Oplata.proverit { zaplacheno ->
            if (zaplacheno) {
                oplacheno = true
                finish()
            } else soobshchenie.text = "Оплата не прошла — доступ пока закрыт."
        }
    }

    override fun onDestroy() {
        // Reports the flag before super.onDestroy, whether the screen closed after a payment, from
        // the close button or from back.
        Oplata.oknoZakryto(oplacheno)
        super.onDestroy()
    }
}
