package ink.kuke.chat.feature.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.StubServer
import ink.kuke.chat.stub.conversations
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat jobs, each from MainActivity against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer.shared()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val bob = server.accounts.register("bob", "secret-1", "Bob")

    /** [who]'s own realtime link, as their client opens it. */
    private fun socketOf(who: Account) = OkHttpClient().newWebSocket(
        Request.Builder().url("wss://chat-api.service.example/ws?token=" + server.accounts.issueToken(who)).build(),
        object : WebSocketListener() {},
    )

    @Test
    fun openAChatPagesBackShowsTheUnreadDividerTypingAndLiveMessagesAndSends() {
        val chat = server.conversations.direct(alice, bob)
        val sent = (1..60).map { server.conversations.post(chat, bob, "text", "第${it}条") }
        chat.members.getValue(alice.id).lastReadId = sent[54].id
        compose.signIn(server, alice)
        compose.shows("第60条")
        compose.shows("5")
        compose.press("Bob")
        compose.shows("以下是新消息")
        val bobSocket = socketOf(bob)
        compose.until { server.connected(bob.id) }
        bobSocket.send("""{"type":"typing","conversation_id":${chat.id}}""")
        compose.shows("Bob 正在输入…")
        server.conversations.post(chat, bob, "text", "在吗")
        compose.shows("在吗")
        compose.type("在的")
        compose.press("发送")
        compose.until { chat.messages.any { it.senderId == alice.id && it.content == "在的" } }
        assertEquals(chat.messages.last().id, chat.members.getValue(alice.id).lastReadId)
        // Older pages load as the list is scrolled back to its start.
        compose.until {
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
            compose.onAllNodes(hasText("第1条")).fetchSemanticsNodes().isNotEmpty()
        }
        bobSocket.close(1000, null)
    }
}
