package com.melvivel.fleshka

/**
 * Пробный период: начало хранится в [Pamyat], длится [dlitelnostMs].
 * До [nachat] весь срок впереди.
 */
class Proba(private val pamyat: Pamyat, private val dlitelnostMs: Long) {

    /** Где хранится начало пробы. */
    interface Pamyat {
        fun get(klyuch: String): Long
        fun put(klyuch: String, znachenie: Long)
    }

    /** Отмечает начало; повторные вызовы оставляют первое. */
    fun nachat() {
        if (nachalo() == 0L) pamyat.put(NACHALO, System.currentTimeMillis())
    }

    /** Когда проба началась; 0 — ещё не начиналась. */
    fun nachalo(): Long = pamyat.get(NACHALO)

    fun idyot(): Boolean = ostalos() > 0

    /** Сколько мс пробы осталось, не меньше 0. */
    fun ostalos(): Long {
        val n = nachalo().takeIf { it != 0L } ?: return dlitelnostMs
        return (n + dlitelnostMs - System.currentTimeMillis()).coerceAtLeast(0)
    }

    /** Целых дней осталось, с округлением вверх. */
    fun dney(): Int = ((ostalos() + DEN_MS - 1) / DEN_MS).toInt()

    /** ТВ знает телефон уже ms: если это раньше начала, начало сдвигается назад. */
    fun otTv(ms: Long): Boolean {
        val sejchas = System.currentTimeMillis()
        val otTv = sejchas - ms
        if (otTv >= (nachalo().takeIf { it != 0L } ?: sejchas)) return false
        pamyat.put(NACHALO, otTv)
        return true
    }

    companion object {
        private const val NACHALO = "proba_nachalo"
        private const val DEN_MS = 24 * 60 * 60 * 1000L

        /** Число после «proba=» в ответе ТВ на /ping, или null. */
        fun izOtveta(otvet: String): Long? =
            Regex("(?:^|\\s)proba=(\\d+)").find(otvet)?.groupValues?.get(1)?.toLongOrNull()
    }
}
