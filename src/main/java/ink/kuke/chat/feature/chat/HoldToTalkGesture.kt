/*
 * Runs one press-and-hold voice recording gesture. After the first down it checks the microphone
 * permission and starts the session. It then follows that one pointer and maps its drag to a
 * cancel, lock or neutral zone, which it stores on the session. On release, the stored zone
 * decides whether the recording is discarded, locked or sent; coroutine cancellation discards it.
 */
package ink.kuke.chat.feature.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.core.content.ContextCompat
import ink.kuke.chat.ui.components.Haptics
import java.util.concurrent.CancellationException

/**
 * 按住说话的整段手势，在指针输入作用域中使用。
 * 按下开始录音；向左拖进入「取消」区，向右拖进入「锁定」区，上滑超过 [upCancel] 也进入「取消」区。
 *
 * - [askMic]：尚未获得录音权限时调用，本次手势就此结束。
 * - [origin]：origin[0] 为把按下位置换算到判定坐标系所需的水平偏移。
 * - [margin]/[nudge]：取消/锁定边界向内收的距离、落点离两道边界的最小间隙。
 * - [upCancel]：上滑进入取消区的阈值。
 */
internal suspend fun AwaitPointerEventScope.holdToTalkGesture(
    context: Context,
    askMic: () -> Unit,
    session: VoiceSession,
    view: View,
    haptics: HapticFeedback,
    origin: FloatArray,
    margin: Float,
    nudge: Float,
    upCancel: Float,
) {
    val down = awaitFirstDown()
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) {
        // 没有录音权限：交给调用方处理，本次手势结束。
        askMic()
        return
    }
    if (!session.start()) {
        // 未能开始录音，给出拒绝反馈。
        Haptics.reject(view)
        return
    }
    // The down is consumed only after recording has started, so a refused press leaves the event
    // for other handlers.
    down.consume()
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    // 按下点在判定坐标系中的横坐标。
    val originPos = origin[0] + down.position.x
    var drag = Offset.Zero
    try {
        while (session.phase == VoiceSession.Phase.Holding) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            drag += change.positionChange()
            change.consume()
            val w = view.width.toFloat()
            // A NaN edge on the session falls back to 28% of the view width for cancel and 72% for
            // lock.
            val cancelEdge = session.cancelEdge.takeUnless { it.isNaN() } ?: 0.28f * w
            val lockEdge = session.lockEdge.takeUnless { it.isNaN() } ?: w * 0.72f
            // 两道边界都与落点至少相隔 nudge，按下时不会直接落进取消或锁定区。
            val left = minOf(cancelEdge + margin, originPos - nudge)
            // Example: width 1000 and no session edges give 280 and 720. With margin 20, nudge 40
            // and origin 850, left is 300 and right is max(700, 890) = 890.
            val right = maxOf(lockEdge - margin, originPos + nudge)
            val x = originPos + drag.x
            // Horizontal edges are checked before the upward threshold, so a drag past the right
            // edge locks even when it is also raised.
            val zone = when {
                x < left -> VoiceSession.Zone.Cancel
                x > right -> VoiceSession.Zone.Lock
                -drag.y > upCancel -> VoiceSession.Zone.Cancel
                else -> VoiceSession.Zone.None
            }
            if (zone != session.zone) {
                session.zone = zone
                // Ticks only when the zone changes into Cancel or Lock, not on every event and not
                // on returning to None.
                if (zone != VoiceSession.Zone.None) {
                    Haptics.tick(view)
                }
            }
            session.dragX = drag.x
        }
    } catch (t: CancellationException) {
        // 手势被取消：结束录音且不发送。
        session.finish(false)
        // Rethrown so that cancellation still reaches the caller after the recording is dropped.
        throw t
    }
    // 松手时按所在区域决定结果；已不在 Holding 阶段则不再处理。
    if (session.phase != VoiceSession.Phase.Holding) return
    when (session.zone) {
        VoiceSession.Zone.Cancel -> session.finish(false)
        VoiceSession.Zone.Lock -> {
            session.lock()
            Haptics.confirm(view)
        }
        VoiceSession.Zone.None -> session.finish(true)
    }
}
