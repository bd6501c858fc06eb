package com.melvivel.dverka

/**
 * «На связи» — какой телефон отметился последним. Отметка действует
 * [OKNO_MS] после последнего вызова [otmetit].
 */
object Svyaz {
    /** Сколько отметка «на связи» живёт после последней. */
    const val OKNO_MS = 7_000L

    @Volatile private var imya: String? = null
    @Volatile private var kogda: Long = 0L

    fun otmetit(kto: String) {
        // This is read before overwriting. After the 7-second window lapses, kto() returns null,
        // so the same phone logs again.
        val bylo = kto()
        // The name is stored cut to 40 characters.
        imya = kto.take(40)
        kogda = System.currentTimeMillis()
        // лог — только при смене, иначе в нём тонул бы целый журнал
        if (bylo != imya) DverkaLog.add("на связи: телефон «$imya»")
    }

    /** Какой телефон сейчас на связи, или null. */
    fun kto(): String? =
        imya.let { if (it != null && System.currentTimeMillis() - kogda < OKNO_MS) it else null }
}
