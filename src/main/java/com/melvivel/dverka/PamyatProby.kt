/*
 * Keeps, in private preferences, the first-seen time for each phone id, a shared high-water time
 * and this installation's own random id. vozrast records a phone on first sight and reports its
 * age on later calls. It measures against the high-water mark, so setting the clock back cannot
 * shrink the age.
 */
package com.melvivel.dverka

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Память пробы: для каждого телефона хранится отметка времени, когда его
 * увидели впервые (ключ «t_<id>»).
 */
object PamyatProby {
    private const val PREFS = "pamyat_proby"
    // последняя общая отметка времени; обновляется не чаще раза в минуту
    private const val MAKS = "_maks"
    // свой id этой установки
    private const val YA = "_ya"

    /** Сколько мс прошло с первой отметки телефона id; 0 — если встречен впервые. */
    fun vozrast(ctx: Context, id: String): Long {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val sejchas = System.currentTimeMillis()
        // время не идёт назад: не меньше последней общей отметки
        val sejchasUm = maxOf(sejchas, p.getLong(MAKS, 0))
        // The id is reduced to letters and digits and cut to 32 characters, so ids that differ
        // only in punctuation share one entry.
        val ya = id.filter { it.isLetterOrDigit() }.take(32)
        val kluch = "t_$ya"
        val pervyi = p.getLong(kluch, 0).takeIf { it != 0L }
        // The mark is rewritten only when the clock is more than 60 s past it, which limits
        // writes; it therefore never decreases.
        val ticho = sejchas > p.getLong(MAKS, 0) + 60_000
        if (ticho || pervyi == null) {
            val ed = p.edit()
            if (ticho) ed.putLong(MAKS, sejchas)
            if (pervyi == null) {
                ed.putLong(kluch, sejchasUm)
                DverkaLog.add("WiFi-флешка: новый телефон для пробы (${kluch.takeLast(6)})")
            }
            ed.apply()
        }
        // Example: first seen at 1_000_000, now 1_090_000 with the mark at 1_000_000, gives 90_000
        // and moves the mark. If the clock then reads 500_000, sejchasUm stays 1_090_000 and the
        // age is still 90_000. A first sighting returns 0.
        return pervyi?.let { sejchasUm - it } ?: 0L
    }

    /** Была ли уже отметка хоть одного телефона. */
    fun znaetTelefony(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .all.keys.any { it.startsWith("t_") }

    /** Свой id этой установки; создаётся один раз и хранится. */
    fun svoyId(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val kluch = YA
        p.getString(kluch, null)?.let { return it }
        // Takes 16 hex characters from a random UUID and stores them, so later calls return the
        // same value.
        val ya = UUID.randomUUID().toString().replace("-", "").take(16)
        p.edit().putString(kluch, ya).apply()
        return ya
    }
}
