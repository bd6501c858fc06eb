package com.melvivel.dverka

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Общая очередь файлов, ждущих подтверждения записи. [PendingFileActivity] и
 * [PendingOverlay] берут из неё запросы по одному, пока она не опустеет.
 */
object PendingQueue {
    /**
     * Thread-safe without locks; poll hands each file to one caller only, and duplicates are kept.
     */
    private val queue = ConcurrentLinkedQueue<File>()

    /** Показан ли сейчас экран подтверждения ([PendingFileActivity]). */
    @Volatile
    var showing: Boolean = false

    fun add(file: File) { queue.add(file) }

    /** Следующий запрос или null, если очередь пуста. */
    fun next(): File? = queue.poll()

    fun isEmpty(): Boolean = queue.isEmpty()
}
