/*
 * Builds the scrolling home body: a hero card, an optional stats card, up to three group rows and,
 * when any exist, a creators header and a horizontal avatar row. All content is read from vm
 * during composition. Clicks navigate through nav, call into vm, or write to requesting and hall,
 * which the caller owns.
 */
package ink.kuke.chat.feature.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors

/** Pull-to-refresh body — the extracted lambda of [HomeScreen]'s `PullToRefreshBox`. */
@Composable
internal fun BoxScope.HomeScreenPullRefreshContent(
    me: User,
    vm: HomeViewModel,
    colors: KcColors,
    nav: AppNav,
    requesting: MutableState<HomeGroup?>,
    hall: MutableState<Boolean>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        // Fixed string keys keep each section's identity stable when optional sections come and
        // go.
        item(key = "hero") {
            HeroCard(user = me)
        }

        // The stats item is emitted only when stats is non-null; with null stats the list goes
        // straight from hero to the groups header.
        vm.stats?.let { s ->
            item(key = "stats") {
                StatsCard(stats = s)
            }
        }

        item(key = "groups-head") {
            // count is the full group total, not the number shown: with five groups the header
            // reports 5 while only three rows follow.
            SectionHeader(
                title = "我的群聊",
                count = vm.groups.size,
                colors = colors,
            )
        }
        if (vm.groups.isEmpty()) {
            item(key = "groups-empty") { EmptyHint(colors, "还没有加入群聊，去创作者大厅逛逛吧。") }
        } else {
            // Only the first three groups are shown on the home screen.
            items(
                items = vm.groups.take(3),
                key = { g -> "g-${g.id}" },
            ) { g ->
                GroupRow(
                    index = vm.groups.indexOf(g),
                    group = g,
                    busy = vm.busy[g.id] == true,
                    error = vm.groupErrors[g.id],
                    onClick = {
                        when (g.membership ?: GroupModel.none(g)) {
                            // A null membership falls back to GroupModel.none(g); members open the
                            // group's page by id.
                            GroupModel.GroupMembership.MEMBER ->
                                nav.navigate("group/${g.id}")
                            GroupModel.GroupMembership.OWNER_PENDING,
                            -> { /* 审核中禁用 */ }
                            // Approved owners trigger the view model's create confirmation instead
                            // of navigating.
                            GroupModel.GroupMembership.OWNER_APPROVED -> {
                                vm.confirmCreate(g)
                            }
                            // Non-members are handed to the caller by storing the group in
                            // requesting.
                            GroupModel.GroupMembership.NONE ->
                                requesting.value = g
                        }
                    },
                )
            }
        }

        // The whole creators section, header included, is skipped when the list is empty.
        if (vm.creators.isNotEmpty()) {
            item(key = "creators-head") {
                SectionHeader(
                    title = "创作者大厅",
                    count = vm.creators.size,
                    showMore = true,
                    onMore = { hall.value = true },
                    colors = colors,
                )
            }
            item(key = "creators-row") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 4.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Leading and trailing spacers add 4dp on top of the 4dp content padding,
                    // giving 8dp at each edge; with three creators the row holds five items.
                    item { Spacer(Modifier.width(4.dp)) }
                    items(
                        count = vm.creators.size,
                        key = { i -> vm.creators[i].user.id },
                        contentType = { null },
                    ) { i ->
                        val u = vm.creators[i]
                        // Creators are keyed by user id, and a tap opens that user's profile.
                        CreatorAvatar(u, onClick = { nav.navigate("profile/${u.user.id}") })
                    }
                    item { Spacer(Modifier.width(4.dp)) }
                }
            }
        }
    }
}
