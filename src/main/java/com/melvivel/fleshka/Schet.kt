package com.melvivel.fleshka

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Шаги воронки оплаты: каждый пишется в журнал один раз за запуск. */
object Schet {
    private val bylo = ConcurrentHashMap.newKeySet<String>()

    fun raz(sobytie: String) {
        if (bylo.add(sobytie)) Log.i("Schet", "воронка: $sobytie")
    }
}
