package com.melvivel.dverka

import android.content.Context
import android.content.Intent

/**
 * Выход: флаг в настройках отмечает, что пользователь вышел, и сервис останавливается.
 */
object Vyhod {
    private const val PREFS = "dverka"
    private const val VYSHEL = "vyshel"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun vyshel(ctx: Context): Boolean =
        // Любая ошибка чтения — считаем, что не выходили.
        try { prefs(ctx).getBoolean(VYSHEL, false) } catch (_: Throwable) { false }

    /** Ставит флаг выхода и останавливает сервис */
    fun vyyti(ctx: Context) {
        // Запись синхронная, до остановки сервиса
        prefs(ctx).edit().putBoolean(VYSHEL, true).commit()
        DverkaLog.add("пользователь вышел — приём и автозапуск выключены")
        // The flag is already stored when the stop is requested.
        ctx.stopService(Intent(ctx, DverkaService::class.java))
    }

    /** Снимает флаг выхода, если он стоял */
    fun vernutsya(ctx: Context) {
        // If the flag is already clear, nothing is written or logged.
        if (!vyshel(ctx)) return
        prefs(ctx).edit().putBoolean(VYSHEL, false).commit()
        DverkaLog.add("открыли вручную — приём снова включён")
    }
}
