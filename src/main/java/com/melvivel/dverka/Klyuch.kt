/*
 * Names the request header that marks own requests and its expected value.
 */
package com.melvivel.dverka

/**
 * Имя заголовка, которым помечаются свои запросы, и его ожидаемое значение.
 */
object Klyuch {
    const val HEADER = "X-Fleshka"
    const val ZNACHENIE = "HEADER_VALUE_PLACEHOLDER"
}
