/*
 * Lazy-list item that shows StatsCard for the stats of the fixed detail. Showing new stats takes a
 * newly built item.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class IntimacyStatsItem(
    private val detail: FriendIntimacyDetail,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        StatsCard(detail.stats)
    }
}
