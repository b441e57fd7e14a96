/*
 * Checks the rules the feed screens rely on, partly through the UI and partly through direct
 * calls. Each UI test builds its own server and accounts and drives MainActivity through startAs.
 * The friends-feed test calls PostsApi directly as each user. The last two tests feed hand-made
 * inputs to buildThreads, extractTopicNames, extractMentionIds, replaceTrigger and inputTrigger.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import ink.kuke.chat.apiAs
import ink.kuke.chat.core.model.User
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.feed
import ink.kuke.chat.stub.social
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the feed's jobs rest on: who sees a friends-only post, who may comment, comment threads, topics and mentions in text. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class FeedRulesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun thePostPageOffersTheCommentBarToItsAuthorOnlyAmongNonFriends() {
        val server = stubServer()
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val bob = server.accounts.register("bob", "secret-1", "Bob")
        server.feed.publish(bob, "陌生人的动态")
        server.feed.publish(alice, "只给自己看", visibility = "private")
        compose.startAs(server, alice)
        compose.tap("动态")
        compose.tap("动态广场")
        compose.tap("陌生人的动态", substring = true)
        // "+ 好友" on the page marks Bob as not Alice's friend, and on such a post the comment bar
        // is absent.
        compose.see("+ 好友")
        compose.onNode(hasText("写下你的评论…")).assertDoesNotExist()
        compose.onNode(hasContentDescription("返回") and hasClickAction()).performClick()
        compose.tap("我的空间")
        compose.tap("只给自己看", substring = true)
        // Her own private post shows its visibility label, and the comment bar is offered.
        compose.see("仅自己")
        compose.see("写下你的评论…")
    }

    @Test
    fun aFriendsOnlyPostReachesAFriendsFeedAndNotAStrangers() {
        val server = stubServer()
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val bob = server.accounts.register("bob", "secret-1", "Bob")
        server.social.befriend(alice, bob)
        server.feed.publish(alice, "只给好友看", visibility = "friends")
        fun friendsFeedOf(user: Account) =
            runBlocking { PostsApi(server.apiAs(user)).feed("friends", null, "latest", null) }.map { it.content }
        assertEquals(listOf("只给好友看"), friendsFeedOf(bob))
        // Carol is registered but is not a friend, so the same post does not reach her.
        assertEquals(emptyList<String>(), friendsFeedOf(server.accounts.register("carol", "secret-1", "Carol")))
    }

    @Test
    fun aPostDeletedElsewhereClosesOnItsPageAndLeavesTheFeed() {
        val server = stubServer()
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val post = server.feed.publish(server.accounts.register("bob", "secret-1", "Bob"), "很快会删掉的动态")
        compose.startAs(server, alice)
        compose.tap("动态")
        compose.tap("动态广场")
        compose.tap("很快会删掉的动态", substring = true)
        compose.see("+ 好友")
        // The post is removed while its page is open, so the page must learn of the removal
        // without any tap.
        server.feed.remove(post)
        compose.see("这条动态已被删除，或者你没有权限查看")
        compose.onNode(hasContentDescription("返回") and hasClickAction()).performClick()
        compose.see("动态广场")
        compose.gone("很快会删掉的动态")
    }

    @Test
    fun repliesJoinTheirTopCommentsThread() {
        // Only the id, parent, likes and time are set; every other field takes PostComment's
        // defaults.
        fun c(id: Long, parent: Long?, likes: Int, at: String) = PostComment(id, parentId = parent, likeCount = likes, createdAt = at)
        val comments = listOf(
            c(1, null, 0, "2024-05-01T10:00:00Z"), c(2, 1, 0, "2024-05-01T10:05:00Z"),
            c(3, 2, 0, "2024-05-01T10:01:00Z"), c(4, 99, 3, "2024-05-01T09:00:00Z"),
        )
        // Trace: 2 replies to 1; 3 replies to 2 and so lands under 1; 4 names parent 99, which
        // does not exist, so it stands as its own root.
        val threads = buildThreads(comments)
        // A reply to a reply joins the top comment's thread, sorted by time; a lost parent makes a root.
        assertEquals(listOf(1L, 4L), threads.map { it.root.id })
        // 3, posted at 10:01, comes before 2, posted at 10:05, even though 3 is a reply to 2.
        assertEquals(listOf(3L, 2L), threads[0].replies.map { it.id })
    }

    @Test
    fun topicsAndMentionsAreReadFromTheText() {
        // "#Game" and "#game" count once and keep the first spelling, and the repeated "#像素" is
        // dropped; the order follows first appearance.
        assertEquals(listOf("像素", "Game"), extractTopicNames("#像素 做了个 #Game 和 #game，#像素"))
        // Twelve distinct tags yield only ten.
        assertEquals(10, extractTopicNames((1..12).joinToString(" ") { "#t$it" }).size)
        val an = User(7, "an", "An")
        val ann = User(8, "ann", "Ann")
        // "@Ann" picks Ann (8) and not An (7), even though "An" is a prefix of "Ann".
        assertEquals(listOf(8L), extractMentionIds("你好 @Ann 看看", listOf(an, ann)))
        // Picking a suggestion replaces the token being typed and leaves the cursor after it.
        assertEquals("hi #topic " to 10, replaceTrigger("hi #to", 6, "#topic "))
        // Cursor 5 is the end of "做了 #像"; the '#' makes this a topic query rather than a mention,
        // with "像" as the query.
        assertEquals(InputTrigger(mention = false, query = "像"), inputTrigger("做了 #像", 5))
        // Once Enter ends the token, the cursor on the new line types no topic.
        assertNull(inputTrigger("做了 #像\n", 6))
    }
}
