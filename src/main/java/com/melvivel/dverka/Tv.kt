/*
 * Builds focusable TV buttons as TextViews styled by a StateListDrawable of two rounded gradient
 * tiles, and holds the colour constants, of which TvRadar uses MINT. A focus listener scales the
 * button and turns off clipping in its parents so the enlarged button stays visible.
 */
package com.melvivel.dverka

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

/** Палитра телевизора и кнопка телеэкрана. */
object Tv {
    /**
     * Each ARGB literal is larger than Int.MAX_VALUE, so it is a Long narrowed by toInt, which
     * keeps the same 32 bits.
     */
    const val TEAL = 0xFF0AA88F.toInt()
    const val TEAL_DEEP = 0xFF0A8F7A.toInt()
    const val NAVY = 0xFF0F2C5C.toInt()
    const val TREVOGA = 0xFFF2A33A.toInt()
    const val SERYY_SV = 0xFF8DA8C0.toInt()
    const val MINT = 0xFF1BD6B1.toInt()
    const val SINIY = 0xFF2E6BB0.toInt()

    /**
     * Кнопка телеэкрана: в покое — полупрозрачный градиент цвета акцента с мятной рамкой.
     * При фокусе или нажатии — градиент от акцента к мятному с белой рамкой (3dp),
     * при фокусе кнопка увеличивается на 5%.
     */
    fun knopka(ctx: Context, tekst: String, akcent: Int = TEAL,
               shrift: Float = 22f, onClick: () -> Unit): TextView {
        // This is pixels per dp: at density 2, the 18 dp corner becomes 36 px and the 3 dp stroke
        // becomes 6 px.
        val d = ctx.resources.displayMetrics.density
        fun plitka(c: IntArray, ram: Int): GradientDrawable =
            GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, c).apply {
                cornerRadius = 18 * d
                if (ram != 0) setStroke((3 * d).toInt(), ram)
            }
        // Only the accent's RGB is kept, and alpha is forced to 0x80 and 0x4D, so TEAL 0xFF0AA88F
        // fades from 0x800AA88F to 0x4D0AA88F whatever alpha the accent had.
        val fon = plitka(intArrayOf(akcent and 0xFFFFFF or 0x80000000.toInt(),
            akcent and 0xFFFFFF or 0x4D000000), 0x991BD6B1.toInt())
        val fonVFokuse = plitka(intArrayOf(akcent, MINT), 0xFFFFFFFF.toInt())
        return TextView(ctx).apply {
            text = tekst
            textSize = shrift
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER_VERTICAL
            setPadding((28 * d).toInt(), 0, (28 * d).toInt(), 0)
            isFocusable = true
            isClickable = true
            background = StateListDrawable().apply {
                // The first matching state wins, so the empty catch-all set must stay last, or it
                // would hide the focused and pressed tiles.
                addState(intArrayOf(android.R.attr.state_focused), fonVFokuse)
                addState(intArrayOf(android.R.attr.state_pressed), fonVFokuse)
                addState(intArrayOf(), fon)
            }
            // Увеличение при фокусе. Pivot слева по центру; у трёх предков отключено
            // обрезание, чтобы увеличенная кнопка не обрезалась.
            setOnFocusChangeListener { v, vFokuse ->
                v.pivotX = 0f; v.pivotY = v.height / 2f
                // Walks up at most three parents: a parent that is not a ViewGroup is skipped, and
                // a null parent ends the walk quietly.
                var rod: android.view.ViewParent? = v.parent
                repeat(3) {
                    (rod as? ViewGroup)?.let {
                        it.clipChildren = false; it.clipToPadding = false
                    }
                    rod = rod?.parent
                }
                v.animate().scaleX(if (vFokuse) 1.05f else 1f)
                    .scaleY(if (vFokuse) 1.05f else 1f).setDuration(140).start()
            }
            setOnClickListener { onClick() }
        }
    }
}
