/*
 * Tracks a drawer's open fraction from 0 to 1. open and close animate it and set isOpen at once,
 * before the motion ends. dragStart, dragBy and settle let a gesture move it directly, then
 * animate to open or closed. Call dragStart first so dragging begins from the current progress.
 */
package ink.kuke.chat.feature.space

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

/** 抽屉开合状态：进度 0=关、1=开，动画节奏用 [Settle]。 */
class ProfileDrawerState(private val scope: CoroutineScope) {
    /**
     * Starts from drawerLeftOpen, which open, close and snapClosed also write.
     */
    var isOpen by mutableStateOf(drawerLeftOpen)
        private set

    internal val progress: Animatable<Float, AnimationVector1D> =
        Animatable(if (isOpen) 1f else 0f).apply { updateBounds(0f, 1f) }

    /** 抽屉宽度（像素），用于把拖动距离和速度换算成进度。 */
    internal var widthPx by mutableFloatStateOf(1f)
    var swipeBlocked by mutableStateOf(false)

    internal val visible get() = isOpen || progress.value > 0f

    /** 以动画收敛到开/关。 */
    fun open(velocity: Float = 0f) {
        isOpen = true; drawerLeftOpen = true; scope.launch { progress.animateTo(1f, Settle, velocity) }
    }
    fun close(velocity: Float = 0f) {
        isOpen = false; drawerLeftOpen = false; scope.launch { progress.animateTo(0f, Settle, velocity) }
    }

    internal fun snapClosed() {
        isOpen = false; drawerLeftOpen = false; scope.launch { progress.snapTo(0f) }
    }

    /** 拖动目标；同一时刻只跑一个 snap 协程，一直追最新目标直到追平。 */
    private var dragTarget = 0f
    private var snapJob: Job? = null

    internal fun dragStart() { dragTarget = progress.value }
    internal fun dragBy(dx: Float) {
        dragTarget = (dragTarget + dx / widthPx).coerceIn(0f, 1f)
        if (snapJob?.isActive != true) {
            snapJob = scope.launch {
                var last = Float.NaN
                // snapTo suspends, and dragBy may move dragTarget meanwhile, so the loop repeats
                // until a pass sees no change; NaN never equals anything, so the first pass always
                // runs.
                while (last != dragTarget) {
                    last = dragTarget
                    progress.snapTo(last)
                }
            }
        }
    }
    internal fun settle(velocity: Float) {
        val v = velocity / widthPx
        // Speed is in widths per second: at 400px width, -200px/s gives -0.5, so a target of 0.6
        // opens.
        if (v > 1f || (!(v < -1f) && dragTarget > 0.5f)) open(v) else close(v)
    }
    /** 预测式返回：按返回手势进度把抽屉最多收回一半。 */
    internal fun backPreview(raw: Float) {
        // raw 0.4 gives 0.8; raw 1 gives 0.5.
        val p = 1f - raw.coerceIn(0f, 1f) * 0.5f
        dragTarget = p
        scope.launch { progress.snapTo(p) }
    }
}
