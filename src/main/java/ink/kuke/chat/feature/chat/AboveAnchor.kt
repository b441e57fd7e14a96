/*
 * Places a popup above its anchor, centred on the anchor's horizontal centre and clamped inside
 * the window width; if its top would go above the window, it flips below the anchor.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** 把浮层钉在锚点的**上方**、按内容尺寸水平居中并夹在窗口内。
 *
 * 上方放不下时改放到锚点下方；位置只依据 popup 自身测得的尺寸计算。 */
private class AboveAnchor(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = (anchorBounds.center.x - popupContentSize.width / 2)
            .coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width))
        var y = anchorBounds.top - popupContentSize.height + gap
        // Example: with top 100, height 150 and gap 8, y is -42, so the popup moves to bottom - 8.
        if (y < 0) y = anchorBounds.bottom - gap
        return IntOffset(x, y)
    }
}
