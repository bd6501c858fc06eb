/*
 * Keeps optional access hooks as nullable function fields, marked @Volatile so a hook set on one
 * thread is seen by others; blok and pustit fall back to not blocked and to running dalshe
 * directly.
 */
package com.melvivel.flashka

import android.app.Activity

/**
 * Точка расширения допуска.
 * Null — режим «всё свободно, экран не показывать».
 */
object Dostup {
    @Volatile var proverka: ((Activity, () -> Unit) -> Unit)? = null
    @Volatile var otvetTv: ((String) -> Boolean)? = null
    @Volatile var zablokirovan: (() -> Boolean)? = null
    @Volatile var kPingu: (() -> String)? = null
    @Volatile var proveritSeichas: (() -> Unit)? = null
    @Volatile var privetstvie: ((Activity) -> Unit)? = null
    @Volatile var otkrytOplatu: ((Activity) -> Unit)? = null
    @Volatile var nadpis: (() -> String?)? = null

    fun blok(): Boolean = zablokirovan?.invoke() ?: false

    fun pustit(a: Activity, dalshe: () -> Unit) {
        // Read once, so the null check and the call use the same hook even if another thread
        // reassigns it.
        val p = proverka
        if (p == null) dalshe() else p(a, dalshe)
    }
}
