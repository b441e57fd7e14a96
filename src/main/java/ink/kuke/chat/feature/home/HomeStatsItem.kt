/*
 * Renders StatsBlock for the given HomeStats as a lazy-list item, ignoring the item scope and
 * index.
 */
package ink.kuke.chat.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeStatsItem(private val stats: HomeStats) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        StatsBlock(stats)
    }
}
