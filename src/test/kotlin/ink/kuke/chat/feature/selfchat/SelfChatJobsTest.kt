/*
 * Drives the chat with oneself (我的电脑) end to end. A file is picked through the attach menu and
 * uploaded to the stub server's selfChat transfers, then fetched back and saved to downloads, and
 * the saved bytes are compared. The test then opens the chat's settings. Group-test helpers launch
 * and end the app, pick and download files; polls of server state hold the server's lock.
 */
package ink.kuke.chat.feature.selfchat

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import ink.kuke.chat.feature.chat.press
import ink.kuke.chat.feature.chat.until
import ink.kuke.chat.feature.group.download
import ink.kuke.chat.feature.group.endApp
import ink.kuke.chat.feature.group.pick
import ink.kuke.chat.feature.group.pickable
import ink.kuke.chat.feature.group.see
import ink.kuke.chat.feature.group.startAs
import ink.kuke.chat.feature.group.tap
import ink.kuke.chat.feature.group.tapIcon
import ink.kuke.chat.feature.group.until
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.selfChat
import ink.kuke.chat.stubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "My computer": a file sent to oneself, fetched back, and the chat's settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SelfChatJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    private var scenario: ActivityScenario<*>? = null

    @After
    fun close() = endApp(scenario)

    @Test
    fun aFileSentToMyselfComesBackAndTheChatGoesQuiet() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val self = server.conversations.self(alice)
        // 7 characters × 200 = 1400 characters, each 3 bytes in UTF-8, so 4200 bytes. That is
        // about 4.1 KB, shown later as 已用 4 KB.
        val bytes = "带去公司的清单".repeat(200).toByteArray()
        scenario = compose.startAs(server, alice)
        compose.tap("我的电脑")
        compose.press("更多")
        compose.press("文件")
        compose.pick(scenario!!, pickable("清单.txt", bytes))
        // Waits until the server holds a transfer with exactly these bytes that is already linked
        // to a message, so the file row exists before it is tapped.
        compose.until { synchronized(server) { server.selfChat.transfers.values.any { it.bytes.contentEquals(bytes) && it.messageId != null } } }
        compose.tap("清单.txt")
        // download wraps the tap on 保存到下载 and returns the saved file, whose bytes must match what
        // was sent.
        assertArrayEquals(bytes, compose.download { compose.tap("保存到下载") }.readBytes())
        // A back press through the dispatcher leaves the file view and returns to the chat.
        scenario!!.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        compose.tapIcon("更多")
        compose.see("已用 4 KB")
        // The switch is found as the clickable node that sits beside the 消息提醒 label.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("消息提醒"))).performClick()
        compose.until(server) { self.members.getValue(alice.id).doNotDisturb }
    }
}
