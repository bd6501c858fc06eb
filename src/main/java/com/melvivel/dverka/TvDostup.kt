package com.melvivel.dverka

import android.app.Activity

/** Точки подключения доступа к телевизору; задаются извне, null — не подключено. */
object TvDostup {
    @Volatile var mozhno: (() -> Boolean)? = null

    @Volatile var tvOstalos: (() -> Long?)? = null

    @Volatile var telefonSkazal: ((Long) -> Unit)? = null

    @Volatile var privetstvie: ((Activity) -> Unit)? = null

    /** Открыть окно оплаты телевизора. */
    @Volatile var otkrytOplatu: ((Activity) -> Unit)? = null

    /** Открыто ли сейчас окно оплаты телевизора. */
    @Volatile var oknoOplaty: Boolean = false

    @Volatile var nadpis: (() -> String)? = null

    @Volatile var nelzya: (() -> Unit)? = null

    const val NELZYA_TEKST = "Пробный период на телевизоре закончился — оплатите на телевизоре или в WiFi-флешке на телефоне"
}
