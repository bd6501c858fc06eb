/*
 * Draws a radar of rings, a rotating sweep beam with a dot on its bright edge, and a TV outline,
 * or a phone icon instead while naSvyazi is true. A ValueAnimator writes the angle into ugol and
 * invalidates; onSizeChanged builds the beam shader, and onDraw reads both. The animator runs from
 * attach to detach, and the naSvyazi setter pauses or resumes it.
 */
package com.melvivel.dverka

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Заставка-радар: кольца, вращающийся луч с точкой и значок телевизора в центре.
 * На связи вместо радара рисуется значок телефона.
 */
class TvRadar(ctx: Context) : View(ctx) {

    private val d = resources.displayMetrics.density
    /**
     * Its stroke width also shrinks the outer radius in onDraw, so the outermost ring is not cut
     * at the view edge.
     */
    private val kolco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0x401BD6B1; strokeWidth = 2f * d
    }
    private val luch = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tv = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFFFFFFF.toInt(); strokeCap = Paint.Cap.ROUND }
    private val tochka = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Tv.MINT }
    private val telefonZalivka = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x401BD6B1 }

    private var ugol = 0f

    // На связи вращение останавливается; без связи снова идёт, если вид на экране.
    var naSvyazi = false
        set(v) {
            if (field == v) return
            field = v
            if (v) {
                krutilka.pause()
            } else if (isAttachedToWindow) {
                // Resume continues from the paused angle; after the cancel on detach the animator
                // is not paused, so it starts again from zero.
                if (krutilka.isPaused) krutilka.resume() else krutilka.start()
            }
            invalidate()
        }

    private val krutilka = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 3200; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
        addUpdateListener { ugol = it.animatedValue as Float; invalidate() }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); krutilka.start() }
    override fun onDetachedFromWindow() { krutilka.cancel(); super.onDetachedFromWindow() }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // The gradient is clear for the first three quarters of the sweep, then ramps to
        // translucent mint, so the bright edge sits at angle 0.
        luch.shader = SweepGradient(w / 2f, h / 2f,
            intArrayOf(0x00000000, 0x00000000, 0xA01BD6B1.toInt()),
            floatArrayOf(0f, 0.75f, 1f))
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // For a 400×300 px view at density 2, r = 150 − 4 = 146, and the rings fall at 36.5, 73,
        // 109.5 and 146.
        val r = (min(width, height) / 2f) - kolco.strokeWidth
        // На связи вместо радара — телефон
        if (naSvyazi) { risovatTelefon(c, cx, cy, r); return }
        for (k in 1..4) c.drawCircle(cx, cy, r * k / 4f, kolco)
        // Rotating the canvas turns the shader with it, putting the bright edge at ugol; restore
        // undoes the rotation before the dot and icon are drawn.
        c.save(); c.rotate(ugol, cx, cy)
        c.drawCircle(cx, cy, r, luch)
        c.restore()
        // точка на луче
        val rad = Math.toRadians(ugol.toDouble())
        // Uses the rotation angle, so the dot rides the bright edge at 0.72 r; at ugol 90 it lies
        // 0.72 r below the centre, because y grows downward.
        val px = cx + (cos(rad) * (r * 0.72f)).toFloat(); val py = cy + (sin(rad) * (r * 0.72f)).toFloat()
        c.drawCircle(px, py, 5f * d, tochka)
        // телевизор — символ центра
        val tw = r * 0.42f
        tv.strokeWidth = tw * 0.09f
        c.drawRoundRect(RectF(cx - tw, cy - tw * 0.62f, cx + tw, cy + tw * 0.5f), tw * 0.12f, tw * 0.12f, tv)
        c.drawLine(cx, cy + tw * 0.5f, cx, cy + tw * 0.68f, tv)
        c.drawLine(cx - tw * 0.4f, cy + tw * 0.72f, cx + tw * 0.4f, cy + tw * 0.72f, tv)
    }

    /** Значок телефона, пока есть связь */
    private fun risovatTelefon(c: Canvas, cx: Float, cy: Float, r: Float) {
        c.drawCircle(cx, cy, r * 0.62f, telefonZalivka)
        val tw = r * 0.82f; val th = tw * 0.5f
        // The tv paint is shared with the TV icon, so its stroke width is set again from the
        // phone's size.
        tv.strokeWidth = th * 0.09f
        val telo = RectF(cx - th / 2, cy - tw / 2, cx + th / 2, cy + tw / 2)
        c.drawRoundRect(telo, th * 0.18f, th * 0.18f, tv)
        // динамик сверху, кнопка снизу и экран
        c.drawLine(cx - th * 0.14f, telo.top + tw * 0.08f, cx + th * 0.14f, telo.top + tw * 0.08f, tv)
        c.drawCircle(cx, telo.bottom - tw * 0.09f, th * 0.06f, tochka)
        c.drawRoundRect(RectF(telo.left + th * 0.16f, telo.top + tw * 0.16f,
            telo.right - th * 0.16f, telo.bottom - tw * 0.19f), th * 0.06f, th * 0.06f, tochka)
    }
}
