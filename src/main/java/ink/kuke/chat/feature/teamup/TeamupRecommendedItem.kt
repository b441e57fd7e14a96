/*
 * Shows recommended profiles in a horizontally scrolling row. Each card receives the profile and
 * the reason string from its pair, and tapping a card navigates to that profile's route by its id.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.TeamupProfileRoute

// 推荐名片横向列表，点击进入对应名片详情。
@Composable
internal fun LazyItemScope.TeamupRecommendedItem(
    recommended: List<Pair<TeamupProfile, String>>,
    nav: AppNav,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Keys are "r-" plus the profile id, so ids must be unique within recommended, because
        // LazyRow needs distinct keys.
        items(recommended, key = { "r-" + it.first.id }) { (profile, reason) ->
            RecommendCard(profile, reason) { nav.go(TeamupProfileRoute(profile.id)) }
        }
    }
}
