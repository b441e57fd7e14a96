/*
 * Jumps the drag offset to a value without animation and stops any animation already running on
 * it.
 */
package ink.kuke.chat.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun noticeCardSnap(drag: Animatable<Float, AnimationVector1D>, next: Float) {
    drag.snapTo(next)
}
