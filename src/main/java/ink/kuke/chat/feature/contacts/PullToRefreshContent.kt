/*
 * Renders the notifications screen body: an error with retry, a loading box, or a scrolling list.
 * The list has three sections in order: category entry rows, pending friend requests, and
 * aggregated history. Pending ids are removed from history, so those items are not shown twice.
 * Row actions go through the controller, and every open or tap navigates via nav.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.NotificationCategoryRoute

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BoxScope.PullToRefreshContent(
    list: NotificationList?,
    scope: CoroutineScope,
    graph: AppGraph,
    pendingItems: List<UnifiedNotification>,
    nav: AppNav,
    controller: NotificationController,
) {
    val error = NotificationStore.error
    when {
        // The error shows only while no list has loaded; once a list exists, any stored error is
        // ignored and the list stays visible.
        list == null && error != null ->
            ErrorRetry(error, { scope.launch { NotificationStore.refresh(graph) } })
        list == null -> LoadingBox("正在加载通知…")
        else -> {
            // A HashSet gives constant-time membership checks for the history filter.
            val pendingIds = pendingItems.mapTo(HashSet()) { it.id }
            // 历史通知:排除待处理项后再聚合
            val recentEntries = aggregate(list.items.filterNot { it.id in pendingIds })

            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
            ) {
                // ---- 1. 分组入口:预览该分类首条并统计待处理数 ----
                itemsIndexed(Groups, key = { _, g -> "entry:${g.key}" }) { i, g ->
                    val inGroup = list.items.filter { it.category == g.key }
                    val preview = inGroup.firstOrNull()
                    val needAction = inGroup.count { needsAttention(it) }
                    // The flag is true for every group except the last; for example, with three
                    // groups it is true for indexes 0 and 1 and false for 2.
                    EntryRow(g, preview, needAction, i < Groups.lastIndex, { nav.go(NotificationCategoryRoute(g.key)) })
                }

                // ---- 2. 待处理的好友请求 ----
                if (pendingItems.isNotEmpty()) {
                    item(key = "label:pending") { GroupLabel("待处理的好友请求") }
                    notificationRows(
                        pendingItems.map { Entry.Single(it) },
                        controller,
                        "p:",
                        onOpen = { nav.go(it) },
                    )
                }

                // ---- 3. 历史通知 ----
                item(key = "label:recent") { GroupLabel("历史通知") }
                // The placeholder reflects the filtered history, so it also appears when every
                // loaded item is pending.
                if (recentEntries.isEmpty()) {
                    item(key = "recent:empty") { Empty("暂无通知", "有人给你发消息就会显示在这里") }
                } else {
                    notificationRows(recentEntries, controller, "r:", onOpen = { nav.go(it) })
                }
            }
        }
    }
}
