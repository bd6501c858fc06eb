/*
 * Signs and checks a remaining-access value in milliseconds bound to an id. podpis produces the
 * tag, and verna recomputes it for comparison. izOtveta pulls both numbers out of a reply text and
 * accepts the value only when the tag matches.
 */
package com.melvivel.dverka

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Обмен доступом: подпись и проверка остатка доступа (мс) для id.
 * Подпись — HMAC-SHA256 от «id|остаток», первые 8 байт в hex.
 */
object ObmenDostupa {
    // Ключ HMAC-подписи
    private const val KLYUCH = "HMAC_KEY_PLACEHOLDER"

    // Значение «навсегда» для остатка доступа, мс
    const val NAVSEGDA = 1_000_000_000_000_000L

    fun podpis(id: String, ostalosMs: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(KLYUCH.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val hmac = mac.doFinal("$id|$ostalosMs".toByteArray(Charsets.UTF_8))
        // The id and value are joined with '|' before hashing; each kept byte prints as two
        // lowercase hex digits, so the tag is always 16 characters.
        return hmac.take(8).joinToString("") { "%02x".format(it) }
    }

    fun verna(id: String, ostalosMs: Long, podpis: String?): Boolean =
        podpis != null && podpis == podpis(id, ostalosMs)

    /** Разбирает подписанный ответ вида «dostup=<мс>…podpis=<hex>».
     *  Без остатка или без верной подписи — null. */
    fun izOtveta(otvet: String, id: String): Long? {
        // Only the first "dostup=" match counts, and a number too large for Long gives null
        // instead of overflowing.
        val ostalos = Regex("""dostup=(\d+)""").find(otvet)?.groupValues?.get(1)
            ?.toLongOrNull() ?: return null
        // The tag must be lowercase hex, as podpis produces; a missing tag makes verna return
        // false.
        val pod = Regex("""podpis=([0-9a-f]+)""").find(otvet)?.groupValues?.get(1)
        return if (verna(id, ostalos, pod)) ostalos else null
    }
}
