package ink.kuke.chat.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * One-shot haptic feedback tied to semantic outcomes.
 *
 * Uses [View.performHapticFeedback] so the kind of feedback can be chosen per call
 * (confirm ≠ tick ≠ reject). Below API 30, confirm and reject fall back to older constants.
 */
object Haptics {
    /** Light incidental tick. */
    fun tick(view: View): Boolean =
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)

    /** Confirmation that something settled into a new state. */
    fun confirm(view: View): Boolean =
        view.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.VIRTUAL_KEY,
        )

    /** A gesture/action was rejected or refused. */
    fun reject(view: View): Boolean =
        view.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT
            else HapticFeedbackConstants.LONG_PRESS,
        )
}
