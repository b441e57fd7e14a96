/*
 * Keeps predictive-back animation state in one shared singleton, so every reader sees the same
 * values. gesture, touchY, released and progress are observable Compose state, while enterId,
 * exitId and releaseAt are plain vars, so changing only those triggers no recomposition.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * 预测式返回动效的共享状态。
 */
object BackFx {
    /** 返回手势进行中的标志。 */
    val gesture = mutableStateOf(false)
    /** 手指 y（屏幕坐标）。 */
    val touchY = mutableFloatStateOf(0f)
    /** 手势是否已松手。 */
    val released = mutableStateOf(false)
    /** 进/退场页的 id。 */
    var enterId: String? = null
    var exitId: String? = null
    /** 返回进度：0f=未开始，1f=完全退出。 */
    val progress = Animatable(0f)
    /** 松手后回弹/完成动画的起始进度值。 */
    var releaseAt = -1f

}
