/*
 * Keeps the latest 200 lines in memory, each stamped HH:mm:ss, and mirrors them to logcat. Every
 * method is synchronized on the object, which also guards the shared SimpleDateFormat.
 */
package com.melvivel.dverka

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * Кольцевой журнал: последние строки в памяти плюс logcat.
 */
object DverkaLog {
    private const val CAPACITY = 200
    private val lines = ArrayDeque<String>()
    private val stamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    @Synchronized
    fun add(line: String) {
        // Drops the oldest line first, so the size never exceeds CAPACITY.
        if (lines.size >= CAPACITY) lines.removeFirst()
        lines.addLast("${stamp.format(Date())}  $line")
        Log.i("Dverka", line)
    }

    @Synchronized
    fun snapshot(): List<String> = lines.toList()

    @Synchronized
    fun clear() = lines.clear()
}
