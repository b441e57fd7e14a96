/*
 * Suspends through a two-step glow: a rise to full, then a slower fade.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** 礼物卡高亮：先亮到 1，再慢慢回落到 0.47。*/
internal suspend fun animateGlow(glow: Animatable<Float, AnimationVector1D>) {
    // Each animateTo suspends, so the fade starts only after this rise ends.
    glow.animateTo(1f, tween(420))
    // The glow settles at 0.47, not 0, so a dim glow stays.
    glow.animateTo(0.47f, tween(980))
}
