/*
 * Draws the streak flame icon on a Compose Canvas and pairs it with a day count. sparkPalette
 * turns a level key into a palette. SparkGlyph reads that palette, decides whether to pulse, and
 * passes the palette, an alpha and an optional grey colour to drawFlame, which fills outlines
 * built by flamePath. SparkMark takes the level key and the dying and out flags from a Spark,
 * wraps the glyph in a row that can be tapped, and adds the day count.
 */
package ink.kuke.chat.feature.spark

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.model.Spark
import ink.kuke.chat.ui.components.rememberReducedMotion
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Null or any unrecognised key falls through to the last palette. drawFlame reads outer and inner
 * gradient colours, a sparkle count and an animated flag from each palette.
 */
internal fun sparkPalette(key: String?) = when (key) {
    "spark" -> SparkPalette(listOf(Color(0xFFFFB238), Color(0xFFFF7A1A)), listOf(Color(0xFFFFF1B8), Color(0xFFFFC94D)), 0, false)
    "flame" -> SparkPalette(listOf(Color(0xFFFF9A2E), Color(0xFFFF4D2E)), listOf(Color(0xFFFFF4C2), Color(0xFFFFB02E)), 0, false)
    "blaze" -> SparkPalette(listOf(Color(0xFFFF6A3D), Color(0xFFE5254B)), listOf(Color(0xFFFFF6CC), Color(0xFFFF9F3D)), 1, false)
    "inferno" -> SparkPalette(listOf(Color(0xFFFFB020), Color(0xFFF0431F), Color(0xFFC0145A)), listOf(Color(0xFFFFFBE0), Color(0xFFFFD84D)), 2, true)
    "eternal" -> SparkPalette(listOf(Color(0xFFFFC857), Color(0xFFF2508E), Color(0xFF7C5CFF)), listOf(Color(0xFFFFFFFF), Color(0xFFB9E6FF)), 3, true)
    else -> SparkPalette(listOf(Color(0xFFFFC266), Color(0xFFFF8A3D)), listOf(Color(0xFFFFF0C9), Color(0xFFFFCB7A)), 0, false)
}

/** 24-grid path mapped onto the rect. [inset] shrinks it for the inner core. */
private fun flamePath(w: Float, h: Float, inset: Float = 0f): Path {
    // Maps grid 0..24 across the width, leaving an inset margin on each side: with w=100 and inset
    // 0.22, x(0)=22 and x(24)=78.
    fun x(v: Float) = inset * w + (v / 24f) * w * (1 - 2 * inset)
    // Uses a larger top offset (1.4×) and a tighter span (1.2×), so the core sits lower: with
    // h=100 and inset 0.22, y(0)=30.8 and y(24)=78. With inset 0, both x and y reduce to plain
    // scaling.
    fun y(v: Float) = inset * h * 1.4f + (v / 24f) * h * (1 - 2 * inset * 1.2f)
    return Path().apply {
        // The outline starts at the tip, runs down the right side past a small side tongue to the
        // base at (12, 22.5), then climbs the left side back to the tip.
        moveTo(x(12f), y(1.5f))
        cubicTo(x(13.2f), y(5.2f), x(17.5f), y(7.4f), x(18.6f), y(11.6f))
        cubicTo(x(19.1f), y(10.2f), x(19.0f), y(9.1f), x(18.6f), y(8.2f))
        cubicTo(x(20.6f), y(10.1f), x(21.0f), y(13.4f), x(20.2f), y(16.0f))
        cubicTo(x(19.1f), y(19.9f), x(15.8f), y(22.5f), x(12.0f), y(22.5f))
        cubicTo(x(7.6f), y(22.5f), x(4.0f), y(19.2f), x(4.0f), y(14.8f))
        cubicTo(x(4.0f), y(10.4f), x(7.8f), y(8.3f), x(9.2f), y(5.6f))
        cubicTo(x(9.6f), y(7.4f), x(10.4f), y(8.6f), x(11.3f), y(9.3f))
        cubicTo(x(11.2f), y(6.6f), x(11.4f), y(3.9f), x(12.0f), y(1.5f))
        close()
    }
}

private fun DrawScope.drawFlame(palette: SparkPalette, alpha: Float, gray: Color?) {
    val w = size.width
    val h = size.height
    val outerPath = flamePath(w, h)
    // A grey flame is a single flat outer fill, with no core, gradient or sparkle dots.
    if (gray != null) {
        drawPath(outerPath, color = gray, alpha = alpha)
        return
    }
    drawPath(
        outerPath,
        brush = Brush.verticalGradient(colors = palette.outer, startY = 0f, endY = h),
        alpha = alpha,
    )
    // The core's gradient begins at 30% of the height, close to where the inset core starts, and
    // the core is drawn slightly translucent over the outer fill.
    drawPath(
        flamePath(w, h, inset = 0.22f),
        brush = Brush.verticalGradient(colors = palette.inner, startY = h * 0.30f, endY = h),
        alpha = alpha * 0.95f,
    )
    // Positions are fractions of width and height, and only the first palette.sparkles entries are
    // drawn.
    val spots = listOf(Offset(0.86f, 0.18f), Offset(0.12f, 0.30f), Offset(0.90f, 0.50f))
    for (i in 0 until palette.sparkles) {
        val o = spots[i]
        // Each later dot is smaller, with radii of 0.065w, 0.055w and 0.045w, for example 6.5, 5.5
        // and 4.5 px on a 100 px canvas.
        drawCircle(
            color = palette.inner.first(),
            radius = w * (0.065f - i * 0.010f),
            center = Offset(o.x * w, o.y * h),
            alpha = alpha * 0.9f,
        )
    }
}

/**
 * The spark flame — a self-drawn glyph with a per-level gradient, sparkle-tier
 * dots and a slow size pulse for animated levels.
 * [dying] fades it to ~42% and stops animating.
 * [out] = the pair missed a day: renders the subtle grey flame regardless of
 * level.
 */
@Composable
fun SparkGlyph(
    level: String?,
    size: Dp = 16.dp,
    modifier: Modifier = Modifier,
    dying: Boolean = false,
    out: Boolean = false,
) {
    val palette = sparkPalette(level)
    val outColor = if (out) KcTheme.colors.subtle else null
    // Pulsing needs an animated palette and is switched off when the glyph is dying, out, or
    // reduced motion is on.
    val animate = palette.animated && !dying && !out && !rememberReducedMotion()
    // The progress eases from 0 to 1 over 1400 ms and then back. Glyphs that don't animate stay at
    // 0, which gives scale 1 and leaves the alpha unchanged.
    val pulse = if (animate) {
        val transition = rememberInfiniteTransition(label = "spark")
        val progress by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1400, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "spark-pulse",
        )
        progress
    } else {
        0f
    }
    // out takes precedence over dying, so a glyph that is both still gets 0.9.
    val alpha = when {
        out -> 0.9f
        dying -> 0.42f
        else -> 1f
    }
    Canvas(modifier = modifier.size(size)) {
        // At the pulse peak the scale is 1.07 and the alpha is multiplied by 0.92, so a normal
        // alpha of 1 drops to 0.92.
        val scale = 1f + 0.07f * pulse
        // this.size is the canvas size in pixels, not the Dp parameter. Pivoting at the bottom
        // centre makes the flame grow upward from its base.
        withTransform({ scale(scale, scale, pivot = Offset(this.size.width / 2f, this.size.height)) }) {
            drawFlame(palette, alpha * (1f - pulse * 0.08f), outColor)
        }
    }
}

/**
 * Flame + day count, tappable. Renders nothing without a visible spark.
 * Out (the pair missed a day): a grey flame for the level it had already reached,
 * and no day count.
 */
@Composable
fun SparkMark(
    spark: Spark?,
    modifier: Modifier = Modifier,
    size: Dp = 14.dp,
    onClick: (() -> Unit)? = null,
) {
    // Returning before any layout means the mark takes no space at all.
    if (spark == null || !spark.visible) return
    val COLORS = KcTheme.colors
    val out = spark.isOut
    Row(
        modifier = modifier
            .then(
                if (onClick != null) {
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onClick)
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                } else {
                    Modifier
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An out spark shows the level it had reached before the missed day.
        SparkGlyph(
            level = if (out) spark.lostLevelKey else spark.levelKey,
            size = size,
            dying = spark.isDying,
            out = out,
        )
        // Zero or negative day counts show no text.
        if (!out && spark.days > 0) {
            Text(
                text = spark.days.toString(),
                modifier = Modifier.padding(start = 2.dp),
                color = if (spark.isDying) COLORS.subtle else COLORS.muted,
                fontSize = (size.value * 0.82f).sp,
                fontWeight = FontWeight.W600,
                maxLines = 1,
            )
        }
    }
}
