/*
 * Shows the group section title in search results, with a more link that switches the tab to
 * groups.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The more link appears only on the all tab when a ready list exceeds limit, e.g. limit 3 with 5
 * groups; loading or failed states count as zero.
 */
@Composable
internal fun LazyItemScope.GroupSectionHeader(recommending: Boolean, limit: Int, tab: MutableState<String>, groups: MutableState<Load<List<GroupInfo>>>) { SectionHeader(
      if (recommending) "推荐群聊" else "群聊",
      more = tab.value == "all" && ((groups.value as? Load.Ready)?.value?.size ?: 0) > limit,
      onMore = remember { { tab.value = "groups" } },
    ) }
