/*
 * Drives the feed end to end under Robolectric: each test seeds posts, likes, comments or a chat
 * on the test server, signs in through startAs, moves through the screens by their visible text
 * and then checks what the screen shows or what the server recorded. Data is seeded before
 * startAs, so the first load already holds it. The one post published after launch checks live
 * updates. Results of server calls that finish asynchronously are awaited with waitUntil on server
 * state rather than asserted at once.
 */
package ink.kuke.chat.feature.feed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.ccw
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.feed
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The feed's jobs, each from MainActivity signed in against the stand-in host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class FeedJobsTest {
    /**
     * Created empty so startAs can launch MainActivity itself after the session has been saved.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server and a freshly
     * registered Alice and Bob.
     */
    private val server = stubServer()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val bob = server.accounts.register("bob", "secret-1", "Bob")

    /**
     * The back arrow is found by its content description; requiring a click action leaves out
     * other nodes that carry the same description.
     */
    private fun back() = compose.onNode(hasContentDescription("返回") and hasClickAction()).performClick()

    @Test
    fun feedBySectionAndSortWithTrendingTopicsAndNewPostsFromTheSocket() {
        val older = server.feed.publish(bob, "旧帖子 #像素", topicNames = listOf("像素"))
        server.feed.publish(bob, "新帖子")
        // This single like on the older post is what lets the hot sort put it above the newer
        // post.
        older.likes[alice.id] = server.nextId() to server.now()
        compose.startAs(server, alice)
        compose.tap("动态")
        // Alice and Bob are not friends, so the friends section shows its empty text while Bob's
        // posts appear only in the square.
        compose.see("好友们还没有发布动态")
        compose.tap("动态广场")
        compose.see("旧帖子")
        // Rows are compared by vertical position, and top gives infinity until a row shows, so the
        // wait keeps going while either post is missing.
        compose.waitUntil(10_000) { compose.top("新帖子") < compose.top("旧帖子") }
        compose.tap("热门")
        compose.waitUntil(10_000) { compose.top("旧帖子") < compose.top("新帖子") }
        compose.tap("最新")
        compose.waitUntil(10_000) { compose.top("新帖子") < compose.top("旧帖子") }
        // The older post's topic is offered as a clickable tag.
        compose.onNode(hasText("#像素") and hasClickAction()).assertExists()
        // This is published after the screen is open, so it can only appear through a push over
        // the socket that startAs waited for.
        server.feed.publish(bob, "刚刚发布的动态")
        compose.see("刚刚发布的动态")
    }

    @Test
    fun topicPageAndCreatorsHall() {
        server.feed.publish(bob, "话题里的动态 #像素", topicNames = listOf("像素"))
        server.feed.publish(bob, "与话题无关")
        // Bob's ccw value is 5200 and Carol's is 300; the hall below lists one creator, and Carol
        // is not that creator.
        bob.ccw("像素大佬", 5200)
        server.accounts.register("carol", "secret-1", "Carol").ccw("小透明", 300)
        compose.startAs(server, alice)
        compose.tap("动态")
        compose.tap("动态广场")
        compose.tap("#像素")
        // The topic page counts only the tagged post, not the untagged one.
        compose.see("1 条动态")
        compose.see("话题里的动态")
        compose.onNode(hasText("与话题无关", substring = true)).assertDoesNotExist()
        back()
        compose.tap("大佬入住")
        compose.see("1 位 CCW 创作者")
        compose.onNode(hasText("Carol")).assertDoesNotExist()
        // Tapping a creator leaves the hall, so the hall's header text must disappear.
        compose.tap("Bob", substring = true)
        compose.gone("位 CCW 创作者")
    }

    @Test
    fun composeAPostWithTextTopicAndImage() {
        server.feed.publish(bob, "之前的 #像素", topicNames = listOf("像素"))
        // A real 64×48 PNG on disk, so the picker result below points at image bytes that can be
        // decoded.
        val png = File.createTempFile("pick", ".png").apply { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", this) }
        val scenario = compose.startAs(server, alice)
        compose.tap("动态")
        compose.tap("动态广场")
        compose.tap("分享你的新鲜事…")
        compose.see("发动态")
        // Typing "#像" opens topic suggestions, and tapping "像素" completes the tag, as the content
        // assertion confirms.
        compose.onNode(hasSetTextAction()).performTextInput("周末做了个小游戏 #像")
        compose.tap("像素")
        // The add-image tile is the first wordless button below the text field.
        compose.tapIcon(hasSetTextAction(), below = true)
        scenario.onActivity {
            // Robolectric records the picker launch instead of showing it, and the test answers
            // that same request with the PNG's file Uri.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        compose.waitForIdle()
        compose.tap("发布")
        compose.waitUntil(10_000) { server.feed.posts.values.any { it.authorId == alice.id } }
        val post = server.feed.posts.values.first { it.authorId == alice.id }
        assertEquals("周末做了个小游戏 #像素", post.content)
        assertEquals(listOf("像素"), post.topics)
        // The upload is looked up by the last segment of the image URL, and the server stored it
        // as JPEG even though a PNG was picked.
        assertEquals("image/jpeg", server.feed.files[post.imageUrls.single().substringAfterLast('/')]?.first)
        compose.see("周末做了个小游戏")
    }

    @Test
    fun commentOnAPostLikeTheCommentAndDeleteIt() {
        val post = server.feed.publish(alice, "我的第一条动态")
        compose.startAs(server, alice)
        compose.tap("动态")
        compose.tap("我的空间")
        compose.tap("我的第一条动态", substring = true)
        compose.see("动态详情")
        // The comment field can take a while to appear after the page opens, so this step waits
        // longer than the others.
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("写得真好")
        // The send button is the wordless icon to the right of the field.
        compose.tapIcon(hasSetTextAction())
        compose.waitUntil(10_000) { post.comments.size == 1 }
        compose.see("评论 1")
        // The heart is the wordless icon on the comment's own line.
        compose.tapIcon(hasText("写得真好"))
        compose.waitUntil(10_000) { post.comments.single().likes == setOf(alice.id) }
        compose.tap("删除")
        compose.tapInDialog("删除")
        compose.waitUntil(10_000) { post.comments.isEmpty() }
        compose.gone("写得真好")
    }

    @Test
    fun likePinEditRepostAndDeleteAPostAndSeeWhoLikedIt() {
        val post = server.feed.publish(alice, "要被处理的动态")
        compose.startAs(server, alice)
        compose.tap("动态")
        compose.tap("我的空间")
        compose.tap("要被处理的动态", substring = true)
        compose.tap("赞")
        compose.waitUntil(10_000) { alice.id in post.likes }
        // The line with the like count opens the list of people who liked the post.
        compose.tap("人赞了", substring = true)
        compose.see("赞过的人")
        compose.see("Alice")
        back()
        // The post menu is the wordless icon to the right of the author's name.
        compose.tapIcon(hasText("Alice"))
        compose.tap("置顶")
        compose.waitUntil(10_000) { post.pinnedAt != null }
        compose.tapIcon(hasText("Alice"))
        compose.tap("编辑")
        compose.onNode(hasSetTextAction() and hasText("要被处理的动态")).performTextReplacement("改过的动态")
        compose.tap("保存")
        compose.waitUntil(10_000) { post.content == "改过的动态" }
        compose.tap("转发")
        // Two nodes read "转发"; the one next to "转发到动态" is the sheet's confirm button, not the
        // action that opened the sheet.
        compose.onNode(hasText("转发") and hasClickAction() and hasAnySibling(hasText("转发到动态"))).performClick()
        compose.waitUntil(10_000) { server.feed.posts.values.any { it.repostOfId == post.id } }
        compose.tapIcon(hasText("Alice"))
        compose.tap("删除")
        compose.tapInDialog("删除")
        // Deleting a post from its own page returns to the user's space.
        compose.waitUntil(10_000) { post.id !in server.feed.posts }
        compose.see("我的空间")
    }

    @Test
    fun shareAPostIntoAChat() {
        val chat = server.conversations.direct(alice, bob)
        val post = server.feed.publish(bob, "值得分享的动态")
        compose.startAs(server, alice)
        compose.tap("动态")
        compose.tap("动态广场")
        compose.tap("值得分享的动态", substring = true)
        compose.tap("分享")
        compose.see("转发到聊天")
        compose.onAllNodes(hasText("Bob") and hasClickAction()).onFirst().performClick()
        compose.waitUntil(10_000) {
            // The share arrives as a chat message whose metadata holds a share_card object
            // carrying the post id.
            chat.messages.any { it.metadata?.get("share_card")?.jsonObject?.get("post_id")?.jsonPrimitive?.long == post.id }
        }
        compose.see("已发送给 Bob")
    }
}
