/*
 * Fills a four-sided shape with a diagonal gradient from Tv.NAVY to a fixed colour; the shape's
 * bottom edge rises from full height on the left to h - srez on the right. Only the size of bounds
 * is used, so the shape starts at the canvas origin. The shader and the reused, reset path are
 * rebuilt on every draw, so size changes take effect on the next draw.
 */
package com.melvivel.flashka

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.melvivel.dverka.Tv

/**
 * Подложка с градиентом и скошенной нижней гранью.
 * srez — на сколько нижняя грань поднята на правом краю (px).
 */
class KosayaShapka(private val srez: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun draw(c: Canvas) {
        val b = bounds
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        // The gradient runs from the top-left corner to a point a quarter of the way across at the
        // bottom; CLAMP holds the end colours beyond that point.
        val shader = LinearGradient(
            0f, 0f, w * 0.25f, h, Tv.NAVY, 0xFF0B5A6A.toInt(),
            Shader.TileMode.CLAMP)
        paint.shader = shader
        path.reset()
        path.moveTo(0f, 0f)
        path.lineTo(w, 0f)
        path.lineTo(w, h - srez)
        path.lineTo(0f, h)
        path.close()
        c.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
