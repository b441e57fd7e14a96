/*
 * Forwards back gestures from the activity's dispatcher to a child dispatcher, writing gesture
 * state into BackFx for drawing and passing each event on with its progress scaled by SEEK_SCALE.
 * A start resets the state and a progress event animates it. The gesture then ends either with a
 * cancel, which springs progress back before cancelling the child, or with a press, which
 * completes the child's back and clears the state after the return animation.
 */
package ink.kuke.chat.ui.shell

import android.view.View

import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.animation.core.spring

import ink.kuke.chat.ui.components.Haptics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BackRelay(
    private val child: OnBackPressedDispatcher,
    private val scope: CoroutineScope,
    private val view: View,
) : OnBackPressedCallback(enabled = false) {
    /**
     * Ensures a single haptic tick per gesture.
     */
    var ticked = false
    /**
     * Separates the end of a gesture from a plain back press in handleOnBackPressed.
     */
    var inGesture = false
    var cancelJob: Job? = null
    private var resetJob: Job? = null

    /**
     * For example, p 0.5 gives 0.2, and the child never sees more than 0.4.
     */
    fun seek(e: BackEventCompat, p: Float) =
        BackEventCompat(e.touchX, e.touchY, (p * SEEK_SCALE).coerceIn(0f, 1f), e.swipeEdge)

    override fun handleOnBackStarted(backEvent: BackEventCompat) {
        // A cancel animation still running is stopped and its cancel is delivered now, so the
        // child sees the old gesture end before the new one starts.
        if (cancelJob?.isActive == true) { cancelJob?.cancel(); child.dispatchOnBackCancelled() }
        // Keeps a pending reset from clearing the new gesture's state.
        resetJob?.cancel()
        inGesture = true
        ticked = false
        BackFx.gesture.value = true
        BackFx.released.value = false
        BackFx.releaseAt = -1f          // -1: момент отпускания ещё не зафиксирован
        BackFx.touchY.floatValue = backEvent.touchY
        scope.launch { BackFx.progress.snapTo(0f) }
        child.dispatchOnBackStarted(seek(backEvent, 0f))
    }

    override fun handleOnBackProgressed(backEvent: BackEventCompat) {
        BackFx.touchY.floatValue = backEvent.touchY
        scope.launch {
            BackFx.progress.animateTo(backEvent.progress, animationSpec = spring(1f, 700f))
        }
        // Fires at the same value as THRESHOLD in the preview.
        if (!ticked && backEvent.progress >= 0.35f) {
            ticked = true
            Haptics.tick(view)
        }
        child.dispatchOnBackProgressed(seek(backEvent, backEvent.progress))
    }

    override fun handleOnBackCancelled() {
        inGesture = false
        // Прогресс пружиной возвращается к нулю, дочерний диспатчер следует за ним.
        cancelJob = scope.launch {
            BackFx.progress.animateTo(0f, animationSpec = spring(0.82f, 420f)) {
                // swipeEdge 0 is BackEventCompat.EDGE_LEFT.
                child.dispatchOnBackProgressed(
                    BackEventCompat(0f, BackFx.touchY.floatValue, value.coerceAtLeast(0f) * SEEK_SCALE, 0)
                )
            }
            // Reached only if the spring finishes; a new gesture cancels this job first and
            // delivers the cancel itself.
            child.dispatchOnBackCancelled()
            BackFx.gesture.value = false
            BackFx.exitId = null
            BackFx.enterId = null
        }
    }

    override fun handleOnBackPressed() {
        if (inGesture) {
            // Жест завершён: выполняем возврат, состояние жеста сбрасываем после анимации.
            inGesture = false
            BackFx.released.value = true
            child.onBackPressed()
            resetJob = scope.launch {
                // Waits BACK_MS plus 80ms, 400ms in total, so the exit animation finishes before
                // the state resets.
                delay(BACK_MS + 80L)
                BackFx.gesture.value = false
                BackFx.released.value = false
                BackFx.progress.snapTo(0f)
            }
        } else {
            // A press without a gesture, such as a key press, only clears the gesture flag and
            // forwards the press.
            BackFx.gesture.value = false
            child.onBackPressed()
        }
    }
}
