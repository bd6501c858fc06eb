/*
 * Repeats every 2 seconds on activity.ui. When a target is selected, each run pings it on a new
 * background thread. Every run also calls obnovitProbu and schedules itself again. The worker
 * passes the reply to the access hook and reads a svobodno value, posting obnovit when either
 * needs a redraw. Finally it posts proverkaSvyazi with whether the request and parsing finished
 * without throwing.
 */
package com.melvivel.flashka

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class OtmetkaTask(private val activity: MainActivity) : Runnable {
    override fun run() {
        val t = activity.target
        if (t != null) Thread {
            // Пинг выбранного приёмника; ответ разбирается ниже.
            val ok = runCatching {
                val c = URL("http://${t.host}:${t.port}/ping?kto=" +
                    URLEncoder.encode(activity.moeImya(), "UTF-8") +
                    (Dostup.kPingu?.invoke() ?: "")).openConnection()
                as HttpURLConnection
                c.setRequestProperty(Klyuch.HEADER, Klyuch.ZNACHENIE)
                c.connectTimeout = 1500; c.readTimeout = 1500
                val otvet = try {
                    if (c.responseCode == 200)
                        // A non-200 status gives an empty reply. This still counts as success, and
                        // it resets tvSvobodno to null.
                        c.inputStream.bufferedReader().use { it.readText() } else ""
                } finally { c.disconnect() }
                // Допуск сам решает по ответу ТВ, нужно ли перерисовать экран.
                if (Dostup.otvetTv?.invoke(otvet) == true) {
                    activity.ui.post { activity.obnovit() }
                }
                val svob = Regex("svobodno=(\\d+)").find(otvet)
                    ?.groupValues?.get(1)?.toLongOrNull()
                if (svob != activity.tvSvobodno) {
                    activity.tvSvobodno = svob
                    activity.ui.post { activity.obnovit() }
                }
            }.isSuccess
            activity.ui.post { activity.proverkaSvyazi(t, ok) }
        }.start()
        activity.obnovitProbu()
        activity.ui.postDelayed(this, 2000L)
    }

}
