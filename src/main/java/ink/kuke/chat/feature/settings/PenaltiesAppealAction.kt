/*
 * A no-argument callback that clears the error state, then marks its violation as the one being
 * appealed.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState

internal class PenaltiesAppealAction(
    private val v: Violation,
    private val errorState: MutableState<String?>,
    private val appealingState: MutableState<Violation?>,
) : Function0<Unit> {
  override operator fun invoke() {
    errorState.value = null
    appealingState.value = v
  }
}
