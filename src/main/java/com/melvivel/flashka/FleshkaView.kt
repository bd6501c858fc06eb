/*
 * Draws a USB stick outline with a connector holding two solid contacts, and fills the body from
 * the bottom in proportion to a level between 0 and 1. setUroven either sets the level and redraws
 * at once, or runs a 450 ms decelerating animator whose updates write uroven and invalidate, so
 * onDraw always paints the current value. Any running animator is cancelled before a new one
 * starts and when the view leaves the window.
 */
package com.melvivel.flashka

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.melvivel.dverka.Tv

/**
 * Рисунок флешки, векторными примитивами. Уровень заполнения — снизу вверх.
 */
class FleshkaView(ctx: Context, private val tsvetKontura: Int = 0xFFFFFFFF.toInt()) : View(ctx) {
    private var uroven = 0f
    private var anim: android.animation.ValueAnimator? = null

    private val density = resources.displayMetrics.density

    private val kontur = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = tsvetKontura; strokeCap = Paint.Cap.ROUND
    }
    private val zalivka = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Tv.MINT }
    private val sploshnoy = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tsvetKontura }

    /** uroven 0..1; plavno — анимация от прошлого значения, 450 мс. */
    fun setUroven(u: Float, plavno: Boolean = true) {
        val cel = u.coerceIn(0f, 1f)
        // Cancelling first stops an older animator from overwriting the new target; the new
        // animation starts from whatever value the old one had reached.
        anim?.cancel()
        if (!plavno) { uroven = cel; invalidate(); return }
        anim = android.animation.ValueAnimator.ofFloat(uroven, cel).apply {
            duration = 450
            interpolator = android.view.animation.DecelerateInterpolator()
            addUpdateListener { uroven = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() { anim?.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Stroke width is 7.5% of the view width but at least 2 dp; e.g. width 100 px at density 2
        // gives max(7.5, 4) = 7.5 px.
        val tk = (w * 0.075f).coerceAtLeast(2 * density)
        kontur.strokeWidth = tk

        val teloTop = h * 0.30f
        val telo = RectF(tk, teloTop, w - tk, h - tk)
        val ugol = w * 0.16f
        // разъём
        val crect = RectF(w * 0.22f, h * 0.02f + tk / 2, w * 0.78f, teloTop)
        c.drawRoundRect(crect, ugol * 0.30f, ugol * 0.30f, kontur)
        // контакты в разъёме
        val kw = crect.width() * 0.16f
        val kh = kw * 1.2f
        val ky = crect.top + crect.height() * 0.32f
        c.drawRect(crect.centerX() - kw * 1.6f, ky, crect.centerX() - kw * 0.6f, ky + kh,
            sploshnoy)
        c.drawRect(crect.centerX() + kw * 0.6f, ky, crect.centerX() + kw * 1.6f, ky + kh,
            sploshnoy)
        // корпус
        c.drawRoundRect(telo, ugol, ugol, kontur)
        // уровень
        if (uroven > 0.001f) {
            // vnutr has zero height, because its top and bottom are both the body bottom minus 1.4
            // strokes; only its left, right and bottom are used.
            val vnutr = RectF(telo.left + tk * 1.4f, telo.bottom - tk * 1.4f,
                telo.right - tk * 1.4f, telo.bottom - tk * 1.4f)
            val top = vnutr.bottom
            // The fill top moves from the inner bottom toward an inner top 1.4 strokes below the
            // body top; e.g. inner bottom 190, inner top 70, level 0.5 gives 190 - 120 * 0.5 =
            // 130.
            val topZal = top - (top - (telo.top + tk * 1.4f)) * uroven
            val zal = RectF(vnutr.left, topZal, vnutr.right, vnutr.bottom)
            c.drawRoundRect(zal, ugol * 0.55f, ugol * 0.55f, zalivka)
        }
    }
}
