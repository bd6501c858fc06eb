/*
 * Finds which packages from a fixed watch list are installed and with what version. list walks
 * WATCHED in order, asks PackageManager for each package and keeps only the ones it finds. report
 * turns that result into one text line per app, or a single notice when none are found.
 * isInstalled checks one package the same way.
 */
package com.melvivel.dverka

import android.content.Context
import android.os.Build

/**
 * Знает, какие из семейства MelviVel стоят на телевизоре и под какой версией.
 */
object Apps {

    data class Installed(
        val pkg: String,
        val title: String,
        val versionName: String,
        val versionCode: Long,
    )

    val WATCHED = listOf(
        "com.melvivel2.tv" to "Каст (ТВ, с приборами)",
        "com.melvivel2.tv.x" to "X (ТВ, продажная)",
        "com.melvivel.tv" to "MelviVel старый (ТВ)",
        "com.monolit.tv" to "МОНОЛИТ (ТВ)",
        "com.melvivel2.odin.p141" to "Каст 14.1 (два в одном)",
        "com.melvivel2.odin.p61" to "Каст 6.1 (два в одном)",
        "com.melvivel2.odin.p91" to "Каст 9.1 (два в одном)",
        "com.melvivel2.odin.p111" to "Каст 11.1 (два в одном)",
    )

    fun list(context: Context): List<Installed> {
        val pm = context.packageManager
        val result = mutableListOf<Installed>()
        for ((pkg, title) in WATCHED) {
            // getPackageInfo throws when the package is absent; runCatching turns that into null,
            // so the loop skips the package instead of failing.
            val info = runCatching { pm.getPackageInfo(pkg, 0) }.getOrNull() ?: continue
            // longVersionCode exists only from API 28 (P); older releases fall back to the int
            // versionCode widened to Long.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                       else @Suppress("DEPRECATION") info.versionCode.toLong()
            result.add(Installed(pkg, title, info.versionName ?: "?", code))
        }
        return result
    }

    /** Текст для окошка: каждое установленное приложение — отдельной строкой. */
    fun report(context: Context): String {
        val sb = StringBuilder()
        val installed = list(context)
        if (installed.isEmpty()) {
            sb.append("Ничего из MelviVel на телевизоре не установлено.").append('\n')
        } else {
            for (a in installed) {
                sb.append("${a.title}: ${a.versionName} (${a.versionCode})  [${a.pkg}]").append('\n')
            }
        }
        return sb.toString()
    }

    fun isInstalled(context: Context, pkg: String): Boolean =
        runCatching { context.packageManager.getPackageInfo(pkg, 0); true }.getOrDefault(false)
}
