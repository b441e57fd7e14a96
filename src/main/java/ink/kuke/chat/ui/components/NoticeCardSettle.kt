/*
 * Springs a notice card's drag offset back to zero using the default spring settings.
 */
package ink.kuke.chat.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun noticeCardSettle(drag: Animatable<Float, AnimationVector1D>) {
    drag.animateTo(0f, spring())
}
