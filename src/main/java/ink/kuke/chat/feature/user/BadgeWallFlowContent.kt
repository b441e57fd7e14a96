package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ink.kuke.chat.feature.contacts.FilterPill

/** 徽章墙头部的 FlowRow 内容：自动 / 不挂 + 已点亮系列。 */
internal class BadgeWallFlowContent(
    private val detail: FriendIntimacyDetail,
    private val onPick: (String) -> Unit,
) : Function3<FlowRowScope, Composer, Int, Unit> {
  /**
   * Draws the pill row: "自动" and "不挂" always come first, then one pill per lit series.
   */
  override fun invoke(flowRowScope: FlowRowScope, composer: Composer, changed: Int) {
    // A mask of 0x10 with a skipping composer skips the whole row. A mask of 0x11 or 0x00 runs the
    // body.
    if ((changed and 0x11) == 0x10 && composer.skipping) {
        composer.skipToGroupEnd()
        return
    }
    if (isTraceInProgress()) {
        traceEventStart(-7320344, changed, -1, "ink.kuke.chat.feature.user.BadgeWallHeader.<anonymous>.<anonymous>.<anonymous> (IntimacyScreen.kt:387)")
    }
    val auto = detail.display == "auto"
    // Each pill keeps its click lambda in its own replace group. The lambda is rebuilt only when
    // onPick changes or the slot is still empty, so FilterPill gets the same instance on each
    // recomposition.
    composer.startReplaceGroup(728626674)
    val autoChanged = composer.changed(onPick)
    val autoPick = onPick
    val autoRemembered: Any? = composer.rememberedValue()
    val autoClick = (if (autoChanged || autoRemembered === Composer.Empty) {
        { autoPick("auto") }.also { composer.updateRememberedValue(it) }
    } else {
        autoRemembered
    }) as Function0<Unit>
    composer.endReplaceGroup()
    FilterPill(
        "自动",
        auto,
        null,
        autoClick,
        composer,
        6,
        4,
    )
    val none = detail.display == "none"
    composer.startReplaceGroup(728629362)
    val noneChanged = composer.changed(onPick)
    val nonePick = onPick
    val noneRemembered: Any? = composer.rememberedValue()
    val noneClick = (if (noneChanged || noneRemembered === Composer.Empty) {
        { nonePick("none") }.also { composer.updateRememberedValue(it) }
    } else {
        noneRemembered
    }) as Function0<Unit>
    composer.endReplaceGroup()
    FilterPill(
        "不挂",
        none,
        null,
        noneClick,
        composer,
        6,
        4,
    )
    // Only series with a level above 0 that are revealed get a pill, in the order of
    // detail.series.
    for (series in detail.series.filter { it.level > 0 && it.revealed }) {
      // Uses the key when the series has no name.
      val name = series.name ?: series.key
      val selected = detail.display == series.key
      composer.startReplaceGroup(-1822233835)
      // A new series also rebuilds the lambda, because the lambda captures series.key.
      val seriesChanged = composer.changed(onPick) or composer.changedInstance(series)
      val seriesRemembered: Any? = composer.rememberedValue()
      val seriesClick = (if (seriesChanged || seriesRemembered === Composer.Empty) {
          { onPick(series.key) }.also { composer.updateRememberedValue(it) }
      } else {
          seriesRemembered
      }) as Function0<Unit>
      composer.endReplaceGroup()
      FilterPill(
          name,
          selected,
          null,
          seriesClick,
          composer,
          0,
          4,
      )
    }
    if (isTraceInProgress()) {
        traceEventEnd()
    }
  }
}
