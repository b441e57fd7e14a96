/*
 * Suspends while a bump value springs to 1, but only after a fixed pause.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/** 礼物卡弹跳：延后 360ms，再以 spring(0.35/480) 动画到 1。*/
internal suspend fun animateBump(bump: Animatable<Float, AnimationVector1D>) {
    delay(360)
    // Damping 0.35 is below 1, so the value overshoots 1 and wobbles before it settles.
    bump.animateTo(1f, spring(dampingRatio = 0.35f, stiffness = 480f))
}
