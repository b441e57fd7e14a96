/*
 * Composes one leaderboard line per index of a lazy list. It takes the BoardRow at that position
 * and passes it, together with the current value of the shared type state, to BoardLine. Change
 * masks are handled with the same bit layout as the invite rows. Reading type.value inside the
 * content makes lines recompose when that state is set.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class LeaderboardItemContent(
    private val items: List<BoardRow>,
    private val type: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skips only when the masked bits equal 0x92 and the composer is skipping; otherwise the
        // line is composed.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // index must be within items, or the lookup throws.
            val row = items[index]
            composer.startReplaceGroup(1508334678)
            // Runs the line as composable content on the lazy list's composer.
            val content: @Composable () -> Unit = {
                BoardLine(
                    row,
                    type.value,
                )
            }
            // Invoked with changed 0, so BoardLine treats its arguments as of unknown state.
            @Suppress("UNCHECKED_CAST")
            (content as (Composer, Int) -> Unit).invoke(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
