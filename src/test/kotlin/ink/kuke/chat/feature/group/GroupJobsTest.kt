package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.MainActivity
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.StubServer
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.groups
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class GroupJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = StubServer.shared()

    private fun start(me: Account) {
        runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(me), User(me.id, me.username, me.nickname))) }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ink.kuke.chat.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java)
        see("空间")
    }

    private fun see(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String, index: Int = 0) {
        see(text)
        val node = compose.onAllNodesWithText(text)[index]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
        return out
    }

    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) { synchronized(server) { check() } }

    private fun type(text: String) = compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)

    private fun users() = server.accounts.register("alice", "secret-1", "Alice") to server.accounts.register("bob", "secret-1", "Bob")

    /** From the tabs into the group's chat, then its menu's entry [item]. */
    private fun openFromChat(title: String, item: String) {
        tap(title)
        see("发消息，@ 可以提醒群成员")
        compose.onAllNodesWithContentDescription("更多")[0].performClick()
        tap(item)
    }

    @Test
    fun ownerChangesSettingsSetsANicknameChecksInAndSeesMembers() {
        val (alice, bob) = users()
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        start(alice)
        openFromChat("读书会", "群资料")
        see("群聊资料")
        tap("全员禁言")
        until { (group.fields["all_muted"] as? JsonPrimitive)?.booleanOrNull == true }
        see("已开启")
        tap("本群昵称")
        type("书虫")
        tap("保存")
        until { (group.members[alice.id]!!.fields["nickname"] as? JsonPrimitive)?.content == "书虫" }
        see("书虫")
        tap("签到")
        compose.waitUntil { compose.onAllNodesWithText("签到").fetchSemanticsNodes().size == 3 }
        tap("签到", 2)
        until { server.groups.checkins[group.id to alice.id]?.size == 1 }
        see("已签到")
        tap("查看全部 2 人")
        see("群成员 2")
        see("Bob")
    }
}
