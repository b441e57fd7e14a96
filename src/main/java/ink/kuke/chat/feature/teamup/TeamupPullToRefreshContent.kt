/*
 * Builds the scrolling team-up feed as one lazy list read from the view model: a banner, a skill
 * row, optional recommendations, a list header, then either an empty state or profile cards with a
 * trailing loading row. The constructor holds the list state, view model, scope, colors and
 * navigator, so callers invoke the instance like a composable.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors

import kotlinx.coroutines.CoroutineScope

internal class TeamupPullToRefreshContent(
    private val listState: LazyListState,
    private val vm: TeamupViewModel,
    private val scope: CoroutineScope,
    private val colors: KcColors,
    private val nav: AppNav,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 100.dp),
        ) {
            // Fixed string keys keep each header row's identity stable as profile items are added
            // or removed around it.
            item(key = "banner") { SeasonBannerItem(vm, scope, listState) }
            item(key = "skills") { SkillRowItem(vm) }
            // recommended() is called once per build of the list content, and that same list is
            // passed to the recommendation row.
            val rec = vm.recommended()
            // Recommendations are only shown when no skill filter is active
            if (rec.isNotEmpty() && vm.skill == null) {
                item(key = "rec-head") { HeaderItem(colors, vm) }
                item(key = "rec-row") { TeamupRecommendedItem(rec, nav) }
            }
            item(key = "list-head") { TeamupCardsHeader(colors, vm) }
            if (vm.profiles.isEmpty()) {
                item(key = "empty") { TeamupEmptyState(vm, colors) }
            } else {
                val profiles = vm.profiles
                // Profile ids serve as item keys, so they must be unique across profiles, since
                // duplicate keys make LazyColumn throw.
                items(
                    count = profiles.size,
                    key = { profiles[it].id },
                ) { i ->
                    val profile = profiles[i]
                    ProfileCard(
                        profile,
                        Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                        onClick = TeamupProfileClick(nav, profile),
                    )
                }
                // The loading row sits inside the non-empty branch, so with no profiles only the
                // empty state shows even while loadingMore is true.
                if (vm.loadingMore) {
                    item(key = "more") { TeamupLoadingMoreItem() }
                }
            }
        }
    }
}
