/*
 * Runs a press-and-hold voice recording gesture and provides a click-absorbing modifier. The
 * gesture waits for a press, checks the start gate, microphone permission and session start, then
 * follows the finger's upward drag to switch the session between the cancel zone and none. On
 * release it finishes the session, passing false if the finger ended in the cancel zone.
 */
package ink.kuke.chat.feature.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.core.content.ContextCompat
import ink.kuke.chat.ui.components.Haptics
import java.util.concurrent.CancellationException

suspend fun AwaitPointerEventScope.awaitVoiceHold(
    context: Context,
    askMic: () -> Unit,
    session: VoiceSession,
    view: View,
    haptics: HapticFeedback,
    upCancel: Float,
    canStart: () -> Boolean,
) {
    val down = awaitFirstDown()
    // Gate before consuming: when rejected we return with the down still
    // unconsumed.
    if (!canStart()) return
    // Without RECORD_AUDIO, askMic runs and the gesture ends with the press still unconsumed.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        askMic()
        return
    }
    if (!session.start()) {
        Haptics.reject(view)
        toast(context, "麦克风打不开，稍后再试")
        return
    }
    // The press is consumed only after the session has started, so every rejected press stays
    // unconsumed.
    down.consume()
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    try {
        var total = Offset.Zero
        while (session.phase == VoiceSession.Phase.Holding) {
            val event = awaitPointerEvent()
            // Only the original pointer is tracked. If it vanishes from the event, the loop ends
            // as if released.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            total += change.positionChange()
            change.consume()
            // Upward motion is negative y. With upCancel 100f, a total.y of -120 gives Cancel, and
            // dragging back down restores None.
            val zone = if (-total.y > upCancel) VoiceSession.Zone.Cancel else VoiceSession.Zone.None
            if (zone != session.zone) {
                session.zone = zone
                if (zone != VoiceSession.Zone.None) Haptics.tick(view)
            }
        }
    } catch (e: CancellationException) {
        // The hold gesture was cancelled: discard the recording instead of sending it.
        session.finish(false)
        throw e
    }
    // This skips finishing when the session left Holding during the loop.
    if (session.phase == VoiceSession.Phase.Holding) {
        session.finish(session.zone != VoiceSession.Zone.Cancel)
    }
}

/**
 * This is a click handler with no indication and an empty action, so taps are absorbed silently.
 */
fun Modifier.swallowClicks(): Modifier = composed {
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = {},
    )
}
