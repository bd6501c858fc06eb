/*
 * Shared test helpers. They drive Robolectric's paused main looper until a condition holds, read
 * visible text, find a view by its exact text, and swap the RuStore stub's purchase source by
 * reflection. sbros returns the store and Oplata's static state to their starting values, and both
 * test classes call it before building a screen.
 */
package com.melvivel.fleshka

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import ru.rustore.sdk.pay.PurchaseInteractor
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.Task
import ru.rustore.sdk.pay.model.Purchase

/** Общее для тестов: ожидание главного потока, тексты экрана, магазин с покупками. */
object Pomoshch {

    /** Крутит главный поток, двигая его часы, пока условие не выполнится (до 10 с). */
    fun zhdat(chto: String, uslovie: () -> Boolean) {
        // The deadline uses the real clock, not the looper's clock.
        val do_ = System.currentTimeMillis() + 10_000
        while (true) {
            // Advances the looper clock by 100 ms before each check, running every task due by
            // then. So even an always-true condition gets one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (uslovie()) return
            check(System.currentTimeMillis() < do_) { "не дождался: $chto" }
            // A short real pause lets socket and other background threads make progress between
            // steps.
            Thread.sleep(20)
        }
    }

    fun teksty(a: Activity): String = teksty(a.window.decorView)

    /**
     * Walks the tree depth-first and joins with newlines. Only a TextView's own visibility is
     * checked, so text inside a hidden parent still counts. Buttons are TextViews, so their labels
     * count too.
     */
    fun teksty(v: View): String = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) v.text.toString() else ""
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { teksty(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * Returns the first TextView in depth-first order whose text matches exactly, whether visible
     * or not, or null if none does.
     */
    fun knopka(v: View, tekst: String): TextView? = when (v) {
        is TextView -> v.takeIf { it.text.toString() == tekst }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { knopka(v.getChildAt(it), tekst) }
        else -> null
    }

    /** Магазин отвечает этими покупками (платное состояние строится только здесь, в тестах). */
    fun magazin(vararg pokupki: Purchase) {
        val interactor = object : PurchaseInteractor() {
            // The Task is already completed when returned, so any listener added later runs at
            // once.
            override fun getPurchases() = Task<List<Purchase>>().apply { setResult(pokupki.toList()) }
        }
        // Reflection swaps the singleton's private interactor. purchase() is not overridden, so it
        // keeps the stub's failure.
        RuStorePayClient::class.java.getDeclaredField("purchaseInteractor")
            .apply { isAccessible = true }.set(RuStorePayClient.getInstance(), interactor)
    }

    /** Прежний магазин-заглушка и память [Oplata] о прошлых ответах — до начального вида. */
    fun sbros() {
        RuStorePayClient::class.java.getDeclaredField("purchaseInteractor")
            .apply { isAccessible = true }.set(RuStorePayClient.getInstance(), PurchaseInteractor())
        // setBoolean and set with a null receiver reach static fields. These names must match
        // Oplata's field names exactly, or getDeclaredField throws.
        for (pole in listOf("otkryto", "otvetByl", "okno"))
            Oplata::class.java.getDeclaredField(pole).apply { isAccessible = true }.setBoolean(null, false)
        Oplata::class.java.getDeclaredField("zhdyot").apply { isAccessible = true }.set(null, null)
    }
}
