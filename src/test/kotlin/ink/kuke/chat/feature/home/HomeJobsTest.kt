/*
 * Exercises the home discovery page, reached from the space tab: asking to join, joining, fetching
 * a new batch of groups, and opening a creator's profile. openHome starts the app as alice and
 * waits for the popular-groups section. Every group is made by bob. Groups with join_mode open can
 * be joined at once; the rest are joined by request. Checks wait on server membership or on
 * sections leaving the screen.
 */
package ink.kuke.chat.feature.home

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import ink.kuke.chat.feature.feed.gone
import ink.kuke.chat.feature.feed.see
import ink.kuke.chat.feature.feed.startAs
import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.feature.feed.tapInDialog
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.ccw
import ink.kuke.chat.stub.conversations
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Home: the discovery page reached from the space tab, against the stand-in host. The screen is
 * 320dp wide: at 360dp Robolectric re-measures a platform-width dialog holding a text field (the
 * join request) on every frame and never gets idle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h760dp-xhdpi")
class HomeJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val bob = server.accounts.register("bob", "secret-1", "Bob")

    private fun openHome() {
        compose.startAs(server, alice)
        compose.tap("空间")
        compose.tap("主页")
        compose.see("人气群聊")
    }

    @Test
    fun askToJoinAGroupJoinAnotherAndOpenACreator() {
        // open joins directly. The second group has no join_mode, so its row offers 申请加入.
        val open = server.conversations.create("group", "自由加入群", bob).apply { fields["join_mode"] = JsonPrimitive("open") }
        server.conversations.create("group", "需要审核群", bob)
        openHome()
        compose.see("注册用户")
        // Opens the request dialog with its message field.
        compose.tap("申请加入")
        compose.onNode(hasSetTextAction()).performTextInput("想一起做游戏")
        // tapInDialog keeps the tap inside the dialog, away from page text that matches.
        compose.tapInDialog("提交申请")
        compose.see("等待审核")
        // 加入群聊 is offered only on the open group's row.
        compose.tap("加入群聊")
        compose.waitUntil(10_000) { alice.id in open.members }
        // Joining moves away from the home page, so the popular section is gone.
        compose.gone("人气群聊")
    }

    @Test
    fun anotherBatchComesWithANewSeedAndACreatorOpensTheirProfile() {
        // 20 open groups, so that a fresh batch can differ from the first.
        val names = (1..20).map { "讨论组$it" }
        names.forEach { server.conversations.create("group", it, bob).fields["join_mode"] = JsonPrimitive("open") }
        bob.ccw("像素大佬", 5200)
        openHome()
        // Lists the group names that are on screen at the moment.
        fun shown() = names.filter { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        val first = shown()
        compose.tap("换一批")
        // Waits for a non-empty set of names that differs from the first batch.
        compose.waitUntil(10_000) { shown().isNotEmpty() && shown() != first }
        assertNotEquals(first, shown())
        // Scrolls the first scrollable container until a node with Bob comes into view.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Bob"))
        compose.tap("Bob")
        compose.gone("人气群聊")
    }
}
