/*
 * Checks two pure rules over UnifiedNotification lists: aggregate folds the likes on one post into
 * a single Likes entry that takes the key and slot of the first like, and routeOf chooses the
 * screen, if any, that a notification opens.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.PostRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationRulesTest {
    /**
     * Builds a post_like notification for one post and one actor.
     */
    private fun like(id: String, post: Long, who: Long) =
        UnifiedNotification(id = id, category = "post", type = "post_like", postId = post, actor = User(id = who))

    @Test
    fun likesOnOnePostMergeFromTwoOnInFirstPositionWhileOthersStaySingle() {
        val other = UnifiedNotification(id = "c", category = "post", type = "post_comment", postId = 7)
        // Likes a and b on post 7 have a comment between them, yet the group takes a's first slot,
        // while d on post 9 stays alone.
        val entries = aggregate(listOf(like("a", 7, 1), other, like("b", 7, 2), like("d", 9, 3)))

        assertEquals(listOf("a", "c", "d"), entries.map { it.key })
        assertEquals(listOf("a", "b"), (entries[0] as Entry.Likes).items.map { it.id })
        // A lone like on another post is not a group.
        assertTrue(entries[2] is Entry.Single)
    }

    @Test
    fun aNotificationLeadsToItsPostThenItsChatButRequestsLeadNowhere() {
        // A post id wins over a conversation id, and a join-request id stops navigation even when
        // a conversation is set.
        assertEquals(PostRoute(5), routeOf(UnifiedNotification(id = "p", postId = 5, conversationId = 8)))
        assertEquals(ChatRoute(8), routeOf(UnifiedNotification(id = "m", conversationId = 8)))
        assertNull(routeOf(UnifiedNotification(id = "j", conversationId = 8, groupJoinRequestId = 3)))
    }
}
