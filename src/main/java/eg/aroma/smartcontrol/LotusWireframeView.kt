/*
 * Draws an outline figure from the polylines in LotusPaths and reveals each outline gradually as
 * timelineMs advances. Setting timelineMs clamps the value and invalidates the view, so onDraw
 * rebuilds the whole frame from that one number. Each path is traced along its PathMeasure within
 * its own starts/ends window, and the whole figure shrinks slightly back to full size between 1200
 * and 1500 ms.
 */
package eg.aroma.smartcontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Shader
import android.view.View

class LotusWireframeView(context: Context) : View(context) {
    private val paths = LotusPaths.petals.map { coords ->
        Path().apply {
            // Each coordinate array holds x,y pairs: the first pair starts the path, each later
            // pair adds a straight edge, and close() joins back to the start.
            moveTo(coords[0], coords[1])
            var index = 2
            while (index < coords.size) { lineTo(coords[index], coords[index + 1]); index += 2 }
            close()
        }
    }
    private val measures = paths.map { PathMeasure(it, false) }
    /**
     * A scratch path reused for partial segments and rewound on each use, so onDraw allocates no
     * new path.
     */
    private val segment = Path()
    var timelineMs: Int = 0
        set(value) { field = value.coerceIn(0, 2_000); invalidate() }

    private val wire = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4.6f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        shader = LinearGradient(
            25f, 375f, 1220f, 900f, intArrayOf(
                Color.rgb(157, 111, 44), Color.rgb(240, 211, 151), Color.rgb(189, 145, 72),
                Color.rgb(230, 196, 127), Color.rgb(160, 111, 44)
            ), null, Shader.TileMode.CLAMP
        )
    }
    private val highlight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.15f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.argb(92, 255, 250, 226)
    }
    // Per-path draw window on the timeline, in milliseconds.
    private val starts = intArrayOf(0, 600, 600, 680, 740, 740, 840, 840, 940, 940)
    private val ends = intArrayOf(600, 900, 900, 980, 1_050, 1_050, 1_120, 1_120, 1_200, 1_200)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentW = (width - paddingLeft - paddingRight).toFloat()
        val contentH = (height - paddingTop - paddingBottom).toFloat()
        val scale = minOf(contentW / LotusPaths.SOURCE_WIDTH, contentH / LotusPaths.SOURCE_HEIGHT)
        if (scale <= 0f) return
        // Centers the scaled source box inside the padded area; taking the smaller of the two
        // ratios keeps the whole figure visible.
        val dx = paddingLeft.toFloat() + (contentW - LotusPaths.SOURCE_WIDTH * scale) / 2f
        val dy = paddingTop.toFloat() + (contentH - LotusPaths.SOURCE_HEIGHT * scale) / 2f
        canvas.save()
        canvas.translate(dx, dy)
        canvas.scale(scale, scale)
        // The scale holds at 1.012 until 1200 ms, then falls linearly to 1 at 1500 ms; at 1350 ms
        // it is 1.012 − 150 × 0.012 / 300 = 1.006.
        val breath = if (timelineMs >= 1_200) {
            if (timelineMs >= 1_500) 1f else 1.012f - (timelineMs - 1_200) * 0.012f / 300f
        } else 1.012f
        canvas.scale(breath, breath, 607f, 375f)
        canvas.translate(-LotusPaths.SOURCE_LEFT, -LotusPaths.SOURCE_TOP)
        paths.forEachIndexed { index, path ->
            val progress = ((timelineMs - starts[index]).toFloat() / (ends[index] - starts[index]))
                .coerceIn(0f, 1f)
            if (progress <= 0f) return@forEachIndexed
            // Smoothstep easing: in the 600–900 window, 750 ms gives progress 0.5 and eased 0.5,
            // while 675 ms gives progress 0.25 and eased 0.15625.
            val eased = progress * progress * (3f - 2f * progress)
            if (eased >= 1f) {
                // A finished path is drawn whole without extracting a segment; the thin highlight
                // is stroked after the wire so it stays on top.
                canvas.drawPath(path, wire); canvas.drawPath(path, highlight)
            } else {
                segment.rewind()
                if (measures[index].getSegment(0f, measures[index].length * eased, segment, true)) {
                    canvas.drawPath(segment, wire); canvas.drawPath(segment, highlight)
                }
            }
        }
        canvas.restore()
    }
}
