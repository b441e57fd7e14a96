package ink.kuke.chat.feature.groupplus

import androidx.compose.runtime.MutableState

/**
 * Binds backAction, passing busy as the live state holder.
 */
private class BackAction(
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = backAction(onDismiss, busy)
}
