/*
 * Handles the status broadcast that PackageInstaller sends for an install and logs the outcome. A
 * success is only logged. A request for user action launches the confirmation intent the system
 * supplied. Any other code, including -999 when the status extra is missing, is logged with the
 * system's message if there is one.
 */
package com.melvivel.dverka

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Сюда PackageInstaller шлёт результат установки.
 *
 * При STATUS_PENDING_USER_ACTION система передаёт окно подтверждения —
 * его открываем сами.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                DverkaLog.add("установка завершена успешно")

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val okno = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (okno != null) {
                    // This context is not an activity, so the confirmation screen needs NEW_TASK
                    // to start.
                    okno.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        context.startActivity(okno)
                    } catch (e: Throwable) {
                        // A failed launch is only logged, so onReceive still returns normally.
                        DverkaLog.add("не открыть окно установки: ${e.message}")
                    }
                } else {
                    DverkaLog.add("система просит подтверждение, но окна не дала")
                }
            }

            else -> DverkaLog.add(
                "установка не удалась (код $status)" + if (msg != null) ": $msg" else ""
            )
        }
    }
}
