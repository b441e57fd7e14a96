package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ink.kuke.chat.feature.contacts.FilterPill

/** 徽章墙头部的 FlowRow 内容：自动 / 不挂 + 已点亮系列。 */
internal class BadgeWallFlowContent(
    private val detail: FriendIntimacyDetail,
    private val onPick: (String) -> Unit,
) : @Composable (FlowRowScope) -> Unit {
  /**
   * Draws the pill row: "自动" and "不挂" always come first, then one pill per lit series.
   */
  @Composable
  override fun invoke(flowRowScope: FlowRowScope) {
    val auto = detail.display == "auto"
    // Each pill keeps its click lambda, rebuilt only when onPick changes, so FilterPill gets the
    // same instance on each recomposition.
    FilterPill("自动", auto, null, remember(onPick) { { onPick("auto") } })
    val none = detail.display == "none"
    FilterPill("不挂", none, null, remember(onPick) { { onPick("none") } })
    // Only series with a level above 0 that are revealed get a pill, in the order of
    // detail.series.
    for (series in detail.series.filter { it.level > 0 && it.revealed }) {
      // Uses the key when the series has no name.
      val name = series.name ?: series.key
      val selected = detail.display == series.key
      // A new series also rebuilds the lambda, because the lambda captures series.key.
      FilterPill(name, selected, null, remember(onPick, series) { { onPick(series.key) } })
    }
  }
}
