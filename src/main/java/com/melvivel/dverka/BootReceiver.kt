package com.melvivel.dverka

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Поднимает службу после перезагрузки телевизора и после обновления самой дверки.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Если пользователь вышел — автоматически ничего не поднимаем:
        // ни при загрузке, ни при обновлении.
        if (Vyhod.vyshel(context)) {
            DverkaLog.add("${intent.action}: пользователь вышел — автозапуск пропущен")
            return
        }
        // Any other action is ignored.
        when (intent.action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED,   // приходит ещё до разблокировки пользователя
            Intent.ACTION_BOOT_COMPLETED -> {
                DverkaLog.add("телевизор перезагрузился — поднимаю дверку")
                DverkaService.start(context)
            }
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                DverkaLog.add("дверку обновили — поднимаюсь сама")
                DverkaService.start(context)
            }
        }
    }
}
