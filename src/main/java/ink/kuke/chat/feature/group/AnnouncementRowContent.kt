/*
 * Renders the group announcement row for a card column. It shows the live conversation's
 * announcement when it is not blank, and otherwise a prompt for managers or a placeholder for
 * everyone else. Tapping the row navigates to this conversation's announcements route.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.GroupAnnouncementsRoute

/** Single announcement entry row; tapping routes to the group announcements screen. */
internal class AnnouncementRowContent(
    private val liveConversation: Conversation?,
    private val detail: GroupDetail,
    private val nav: AppNav,
    private val conversationId: Long,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // The handler is remembered with nav and conversationId as keys, so GroupRow receives the
        // same lambda across recompositions until one of them changes.
        val onClick = remember(nav, conversationId) { { nav.go(GroupAnnouncementsRoute(conversationId)) } }
        // An announcement of "   " counts as blank, so managers see "发布公告" and others see "暂无". A
        // null conversation or announcement falls through the same way.
        GroupRow(
            icon = KcIcons.announcement,
            label = "群公告",
            value = liveConversation?.announcement?.takeIf { it.isNotBlank() }
                ?: if (detail.manager) "发布公告" else "暂无",
            onClick = onClick,
        )
    }
}
