package ink.kuke.chat.feature.groupplus

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

// Small state readers and state writers that the screen's composables use for their values and
// their record list.

private fun meterValue(state: State<Float>): Float = state.value

/**
 * Reading value here subscribes the calling composable, so it recomposes whenever this state
 * changes.
 */
private fun periodSwitchColor(state: State<Color>): Color = state.value

private fun tierColor(state: State<Color>): Color = state.value

private fun tierSize(state: State<Dp>): Dp = state.value

private fun tierFraction(state: State<Float>): Float = state.value

private fun radioColor(state: State<Color>): Color = state.value

/**
 * Writing intValue keeps the Int unboxed, and every composable that reads this state recomposes
 * after the write.
 */
private fun setRecordsTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRecordsFilter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRecordsPage(state: MutableState<PlusRecordsPage>, page: PlusRecordsPage) {
    state.value = page
}

private fun setRecordsCursor(state: MutableState<String?>, value: String?) {
    state.value = value
}
