/*
 * Suspends while an entry value eases to 1 over 320 ms.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import ink.kuke.chat.ui.components.easeSmooth

/** 礼物卡入场：平滑过渡到 1。*/
internal suspend fun animateEnter(enter: Animatable<Float, AnimationVector1D>) {
    // The tween starts from the Animatable's current value, so a call made when it is already at 1
    // shows no change.
    enter.animateTo(1f, tween(320, easing = easeSmooth))
}
