/*
 * Checks group invite links end to end. A member copies a link from group info: the server mints a
 * token, and the clipboard must hold the kukechat link for it. A link intent aimed at MainActivity
 * shows the group's preview, and joining adds the member and posts a join message. State on the
 * server is read under its lock.
 */
package ink.kuke.chat.feature.invite

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.MainActivity
import ink.kuke.chat.feature.group.openFromChat
import ink.kuke.chat.feature.group.see
import ink.kuke.chat.feature.group.endApp
import ink.kuke.chat.feature.group.startAs
import ink.kuke.chat.feature.group.tap
import ink.kuke.chat.feature.group.until
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.groups
import org.junit.Assert.assertEquals
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Invite links: a manager copies one from the group page; someone else opens it and joins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class InviteJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    private var scenario: ActivityScenario<*>? = null

    @After
    fun close() = endApp(scenario)

    /**
     * The application context, used to reach the clipboard and to build the link intent.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun managerCopiesTheGroupsInviteLink() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        server.conversations.create("group", "读书会", alice)
        scenario = compose.startAs(server, alice)
        compose.openFromChat("读书会", "群资料")
        compose.tap("邀请")
        compose.tap("复制链接")
        // The copy action makes the server mint an invite.
        compose.until(server) { server.groups.invites.isNotEmpty() }
        // single makes sure the copy created exactly one invite.
        val token = synchronized(server) { server.groups.invites.keys.single() }
        // The clipboard has to hold the link built from that token.
        compose.waitUntil(10_000) { clip() == "kukechat://invite/$token" }
    }

    @Test
    fun openingAnInviteLinkShowsTheGroupAndJoinsIt() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val carol = server.accounts.register("carol", "secret-1", "Carol")
        val group = server.conversations.create("group", "读书会", alice)
        group.fields["description"] = kotlinx.serialization.json.JsonPrimitive("每周读一本书")
        // Registers the token directly, mapped to the group and the inviter, with no UI step.
        server.groups.invites["abcdef123"] = group.id to alice.id
        // A VIEW intent with the link, sent to MainActivity through startAs.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("kukechat://invite/abcdef123")).setClass(context, MainActivity::class.java)
        scenario = compose.startAs(server, carol, link)
        compose.see("邀请你加入群聊")
        // 1 member: only alice is in the group so far.
        compose.see("群号 ${group.id} · 1 名成员")
        compose.see("每周读一本书")
        compose.tap("加入群聊")
        compose.until(server) { carol.id in group.members }
        // The chat input hint shows that the joined chat has opened.
        compose.see("发消息，@ 可以提醒群成员")
        // The last message is the join notice with carol's nickname.
        assertEquals("Carol 加入了群聊", synchronized(server) { group.messages.last().content })
    }

    /**
     * Reads the text of the first clip item. Gives null when the clipboard is empty.
     */
    private fun clip() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()
}
