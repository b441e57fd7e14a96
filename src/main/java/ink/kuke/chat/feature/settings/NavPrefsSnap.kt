package ink.kuke.chat.feature.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableIntState

/**
 * 项位置变化时先用 shift 抵消位置跳变,再以弹簧动画归零;新位置记入 lastIndex。
 *
 * @param index 该项当前位置
 * @param active 是否为当前被拖项;被拖项不做偏移补偿
 * @param shift 该项的位移动画
 * @param pitch 一格的位移像素
 * @param lastIndex 该项上次记录的位置
 */
private suspend fun navPrefsSnap(
    index: Int,
    active: Boolean,
    shift: Animatable<Float, AnimationVector1D>,
    pitch: Float,
    lastIndex: MutableIntState,
) {
    if (index == lastIndex.intValue || active) {
        lastIndex.intValue = index
        return
    }
    // Offsets the jump to the new slot. For example, moving from slot 2 to slot 4 with pitch 50
    // and shift 0 snaps to -100, so the item stays in place on screen before springing to 0.
    shift.snapTo((lastIndex.intValue - index) * pitch + shift.value)
    // Recorded before animateTo suspends, so a call arriving during the spring measures from the
    // new slot.
    lastIndex.intValue = index
    shift.animateTo(0f, spring(dampingRatio = 0.85f, stiffness = 700f))
}
