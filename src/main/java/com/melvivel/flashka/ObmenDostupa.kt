package com.melvivel.flashka

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Обмен допуском: ответ подписан HMAC-SHA256 общим ключом,
 * в подписи — первые 8 байт в hex.
 */
object ObmenDostupa {

    private const val KLYUCH = "HMAC_KEY_PLACEHOLDER"

    const val NAVSEGDA = 1_000_000_000_000_000L   // «навсегда», мс

    fun podpis(id: String, ostalosMs: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(KLYUCH.toByteArray(), "HmacSHA256"))
        val raw = mac.doFinal("$id|$ostalosMs".toByteArray())
        return raw.take(8).joinToString("") { "%02x".format(it) }
    }

    fun verna(id: String, ostalosMs: Long, podpis: String?): Boolean =
        podpis != null && podpis == podpis(id, ostalosMs)

    /** Разбор ответа: dostup=<мс> podpis=<hex>. Не верна или пуста → null. */
    fun izOtveta(otvet: String, id: String): Long? {
        val dostup = Regex("dostup=(\\d+)").find(otvet)
            ?.groupValues?.get(1)?.toLongOrNull() ?: return null
        val podpis = Regex("podpis=([0-9a-f]+)").find(otvet)?.groupValues?.get(1)
        return if (verna(id, dostup, podpis)) dostup else null
    }

    /** tv=<hex> из ответа или null. */
    fun tvIz(otvet: String): String? =
        Regex("(?:^|\\s)tv=([0-9a-f]+)").find(otvet)?.groupValues?.get(1)
}
