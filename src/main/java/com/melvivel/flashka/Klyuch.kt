package com.melvivel.flashka

/** Заголовок-ключ запросов к приёмнику. */
object Klyuch {
    const val HEADER = "X-Fleshka"
    const val ZNACHENIE = "HEADER_VALUE_PLACEHOLDER"
}
