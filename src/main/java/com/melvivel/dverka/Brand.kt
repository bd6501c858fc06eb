package com.melvivel.dverka

import android.graphics.drawable.GradientDrawable

/**
 * Ананасовая палитра. Только цвета и градиенты — никаких иллюстраций.
 */
object Brand {

    /** Фон окна: тёмно-синий градиент с переходом в бирюзу. */
    fun ananasBackground(): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.BL_TR,
        intArrayOf(0xFF081829.toInt(), Tv.NAVY, 0xFF0B5A6A.toInt())
    )

    /** Почти непрозрачная карточка с рамкой. */
    fun kartochka(radiusPx: Float, kaymaPx: Int): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xF00F2C5C.toInt(), 0xF00B5A6A.toInt())
        ).apply {
            cornerRadius = radiusPx
            // Literals above 0x7FFFFFFF are Long in Kotlin, hence toInt() to get the ARGB int.
            // Stroke alpha 0x99 is about 60% opaque, and fill alpha 0xF0 is about 94%.
            setStroke(kaymaPx, 0x991BD6B1.toInt())
        }

    /** Карточка «жвачка». */
    fun bubblegumCard(radiusPx: Float): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.BL_TR,
        intArrayOf(Tv.TEAL_DEEP, 0xFF1BC7A8.toInt())
    ).apply { cornerRadius = radiusPx }
}
