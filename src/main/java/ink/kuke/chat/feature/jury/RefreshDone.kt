package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableState

/** 清空下拉刷新标志（刷新完成后收起指示器）。 */
fun refreshDone(refreshing: MutableState<Boolean>) {
    // Call this after every refresh attempt, or the indicator stays shown.
    refreshing.value = false
}
