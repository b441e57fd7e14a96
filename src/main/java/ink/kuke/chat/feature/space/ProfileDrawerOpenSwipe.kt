/*
 * Turns a rightward swipe into an interactive drawer drag, watching the Initial pointer pass so
 * this parent sees events before its children. Until the slop is passed, events stay unconsumed
 * and vertical or leftward gestures are left to others; once dragging, each move feeds the drawer
 * and is consumed, and the gesture ends with settle.
 */
package ink.kuke.chat.feature.space

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs

/** A rightward horizontal swipe drags the drawer open interactively; skipped when [enabled] returns false. */
internal suspend fun AwaitPointerEventScope.swipeOpen(enabled: () -> Boolean, state: ProfileDrawerState, slop: Float) {
    // Initial pass with requireUnconsumed false catches the down even when a child has already
    // taken it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (!enabled()) return
    val velocity = VelocityTracker().apply { addPosition(down.uptimeMillis, down.position) }
    var drag = Offset.Zero; var dragging = false; var resolved = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            if (dragging) { change.consume(); state.settle(velocity.calculateVelocity().x); resolved = true }
            break
        }
        velocity.addPosition(change.uptimeMillis, change.position)
        val delta = change.positionChange()
        if (!dragging) {
            drag += delta
            // With slop 10, a drag of (5, 12) or (-11, 2) gives up here.
            if (abs(drag.y) > slop && abs(drag.y) >= abs(drag.x) || drag.x < -slop) return
            // With slop 10, a drag of (20, 10) starts, since 20 > 14, and moves the drawer by 10,
            // the distance past slop.
            if (drag.x > slop && drag.x > abs(drag.y) * 1.4f) { state.dragStart(); state.dragBy(drag.x - slop); dragging = true }
        } else state.dragBy(delta.x)
        if (dragging) change.consume()
    }
    // Reached when the tracked pointer vanished mid-drag; settling with zero velocity keeps the
    // drawer from stopping halfway.
    if (dragging && !resolved) state.settle(0f)
}
