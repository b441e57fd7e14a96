/*
 * Maps a tab key to its screen; the chat tab opens a conversation by pushing a ChatRoute onto the
 * nav controller.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.chat.ConversationListScreen
import ink.kuke.chat.feature.contacts.ContactsScreen
import ink.kuke.chat.feature.feed.FeedScreen
import ink.kuke.chat.feature.space.ProfileDrawerState
import ink.kuke.chat.feature.space.SpaceScreen

@Composable
internal fun TabPageContent(
    page: String,
    graph: AppGraph,
    nav: NavHostController,
    drawer: ProfileDrawerState,
) {
    // Any key other than the four listed renders nothing instead of throwing.
    when (page) {
        "chat" -> ConversationListScreen(graph, { id -> nav.navigate(ChatRoute(id)) }, drawer)
        "contacts" -> ContactsScreen(graph)
        "feed" -> FeedScreen(graph)
        "space" -> SpaceScreen(graph)
        else -> {}
    }
}
