/*
 * Queues received files that await confirmation and brings a confirmation screen to the front.
 * offer enqueues and logs, then calls raiseScreen, which does nothing on an empty queue and uses
 * the overlay when it is permitted. Otherwise raiseScreen posts a high-priority full-screen-intent
 * notification and also starts the activity directly. clearNotice removes that notification by its
 * fixed id.
 */
package com.melvivel.dverka

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Файлы, ждущие подтверждения: очередь и подъём экрана подтверждения.
 * Главный путь — PendingOverlay; без права на оверлей — уведомление
 * с full-screen intent и прямой запуск PendingFileActivity.
 */
object PendingFile {
    private const val CHANNEL = "dverka-file"
    /**
     * Fixed id: each new notice replaces the previous one, and clearNotice cancels it by the same
     * id.
     */
    private const val NOTE_ID = 777

    /** Поставить принятый файл в очередь и поднять экран. */
    fun offer(context: Context, staged: File) {
        PendingQueue.add(staged)
        DverkaLog.add("WiFi-флешка: «${staged.name}» ждёт подтверждения на экране")
        raiseScreen(context)
    }

    /** Поднять экран подтверждения, если очередь не пуста. */
    fun raiseScreen(context: Context) {
        if (PendingQueue.isEmpty()) return
        // предпочтительно — оверлей поверх всего
        if (PendingOverlay.mozhno(context)) { PendingOverlay.show(context); return }
        DverkaLog.add("WiFi-флешка: нет права «поверх других приложений» — пробую обычным путём")
        // The channel must exist before notify; its high importance is what allows heads-up and
        // full-screen display.
        ensureChannel(context)
        val intent = Intent(context, PendingFileActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, and
        // recent Android versions require a mutability flag.
        val fullScreen = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val note = Notification.Builder(context, CHANNEL)
            .setContentTitle("WiFi-флешка")
            .setContentText("Пришёл файл — подтвердите на экране")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setFullScreenIntent(fullScreen, true)
            .setContentIntent(fullScreen)
            .setAutoCancel(true)
            .build()
        // A failure of notify is logged rather than thrown and does not stop the direct start
        // below.
        runCatching {
            context.getSystemService(NotificationManager::class.java).notify(NOTE_ID, note)
            DverkaLog.add("WiFi-флешка: подан сигнал «поднять экран» (full-screen intent)")
        }.onFailure { DverkaLog.add("WiFi-флешка: не поднять экран: ${it.message}") }
        // и прямой запуск экрана на случай, если full-screen intent не сработает
        runCatching {
            // Tried whether or not notify succeeded, so both paths may reach the screen.
            context.startActivity(intent)
            DverkaLog.add("WiFi-флешка: запрошен прямой показ экрана")
        }.onFailure { DverkaLog.add("WiFi-флешка: прямой показ не вышел: ${it.message}") }
    }

    /** Убрать уведомление. */
    fun clearNotice(context: Context) {
        // Errors from the notification service are ignored.
        runCatching {
            context.getSystemService(NotificationManager::class.java).cancel(NOTE_ID)
        }
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Created only once; later calls leave an existing channel and any settings the user
        // changed untouched.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            val channel = NotificationChannel(CHANNEL, "WiFi-флешка", NotificationManager.IMPORTANCE_HIGH)
            manager.createNotificationChannel(channel)
        }
    }
}
