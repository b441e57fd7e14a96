/*
 * Drives group chat jobs through MainActivity. Each test builds a group on the test server, signs
 * in as one member, reaches a page through the chat's menu, and then waits for the server's own
 * records to change. Those checks run through until, which reads inside synchronized(server), the
 * same lock the announcement test takes when it writes. The scenario kept from start is closed
 * after each test.
 */
package ink.kuke.chat.feature.group

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.groups
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import ink.kuke.chat.stub.groupFiles
import ink.kuke.chat.stub.Announcement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.temporal.ChronoUnit
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The group jobs, each from MainActivity signed in against the stand-in API host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class GroupJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = stubServer()
    private var scenario: ActivityScenario<*>? = null

    @After
    fun close() = endApp(scenario)

    /**
     * Alice and Bob are registered fresh on each test's own server.
     */
    private fun users() = server.accounts.register("alice", "secret-1", "Alice") to server.accounts.register("bob", "secret-1", "Bob")
    private fun start(me: Account) {
        scenario = compose.startAs(server, me)
    }
    private fun see(text: String) = compose.see(text)
    private fun tap(text: String, index: Int = 0) = compose.tap(text, index)
    private fun type(text: String) = compose.type(text)
    private fun until(check: () -> Boolean) = compose.until(server, check)
    private fun openFromChat(title: String, item: String) = compose.openFromChat(title, item)

    @Test
    fun ownerChangesSettingsSetsANicknameChecksInAndSeesMembers() {
        val (alice, bob) = users()
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        start(alice)
        openFromChat("读书会", "群资料")
        see("群聊资料")
        tap("全员禁言")
        // The mute switch is stored in the group's fields as the boolean all_muted.
        until { (group.fields["all_muted"] as? JsonPrimitive)?.booleanOrNull == true }
        see("已开启")
        tap("本群昵称")
        type("书虫")
        tap("保存")
        // The nickname is stored on Alice's membership record, not on her account.
        until { (group.members[alice.id]!!.fields["nickname"] as? JsonPrimitive)?.content == "书虫" }
        see("书虫")
        tap("签到")
        // Opening check-in adds more nodes with the same text; once three show, the third one is
        // tapped.
        compose.waitUntil { compose.onAllNodesWithText("签到").fetchSemanticsNodes().size == 3 }
        tap("签到", 2)
        // Check-ins are kept per pair of group and user, and this pair must hold exactly one.
        until { server.groups.checkins[group.id to alice.id]?.size == 1 }
        see("已签到")
        // The two members are Alice and Bob.
        tap("查看全部 2 人")
        see("群成员 2")
        see("Bob")
    }

    @Test
    fun memberClearsTheHistoryAndLeaves() {
        val (alice, bob) = users()
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        val hello = server.conversations.post(group, alice, "text", "大家好")
        start(bob)
        openFromChat("读书会", "群资料")
        tap("清空聊天记录")
        tap("清空")
        // Clearing hides the message only for Bob; it stays visible to Alice.
        until { bob.id in hello.hiddenFor && alice.id !in hello.hiddenFor }
        tap("退出群聊")
        tap("退出")
        until { bob.id !in group.members }
    }

    @Test
    fun ownerDissolvesTheGroupForEveryone() {
        val (alice, bob) = users()
        // Bob owns this group, and Alice is a member.
        val group = server.conversations.create("group", "摄影社", bob, listOf(alice))
        server.conversations.post(group, alice, "text", "欢迎")
        start(bob)
        // The owner's page offers to dissolve instead of leaving.
        openFromChat("摄影社", "群资料")
        tap("解散群聊")
        tap("解散")
        // Dissolving removes the group from the server entirely, not just Bob's membership.
        until { group.id !in server.conversations.byId }
    }

    @Test
    fun ownerSeesTheSpaceMakesAFolderMovesAFileIntoItAndDeletesIt() {
        val (alice, bob) = users()
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        // Group files come with a paid tier, which only the test's own call grants.
        group.fields["plus_tier"] = JsonPrimitive("pro")
        // The tier expires 30 days from now, so it is active throughout the test.
        group.fields["plus_expires_at"] = JsonPrimitive(Instant.now().plus(30, ChronoUnit.DAYS).toString())
        val file = server.groupFiles.store(group, bob, "notes.txt", "text/plain", "hello".toByteArray(), false, null, false)
        // The stored file's id is read from the file object in the returned JSON.
        val id = file["file"]!!.jsonObject["id"]!!.jsonPrimitive.long
        start(alice)
        openFromChat("读书会", "群资料")
        tap("群文件")
        // "hello" is 5 bytes, and it is the only file in the space.
        see("5 B / 1 GB")
        compose.tapIcon("新建文件夹")
        type("资料")
        tap("确定")
        until { server.groupFiles.folders.values.any { it == group.id to "资料" } }
        tap("notes.txt")
        tap("移动到…")
        // Waits until the move targets add their own "资料" next to the folder row, then taps the
        // last one.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("资料").fetchSemanticsNodes().size >= 2 }
        tap("资料", compose.onAllNodesWithText("资料").fetchSemanticsNodes().size - 1)
        until { server.groupFiles.files[id]?.folderId != null }
        tap("资料")
        tap("notes.txt")
        tap("删除")
        see("删除文件")
        // The last "删除" is the dialog's confirm button, not the row action tapped before it.
        tap("删除", compose.onAllNodesWithText("删除").fetchSemanticsNodes().size - 1)
        until { id !in server.groupFiles.files }
    }

    @Test
    fun aFreeGroupsFilesStayLocked() {
        val (alice, bob) = users()
        server.conversations.create("group", "读书会", alice, listOf(bob))
        start(alice)
        openFromChat("读书会", "群资料")
        tap("群文件")
        // Without a paid tier, the files page stays locked.
        see("未解锁")
    }

    @Test
    fun ownerPublishesAnAnnouncementThatPopsUpAndAsksForConfirmation() {
        val (alice, bob) = users()
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        start(alice)
        openFromChat("读书会", "群资料")
        tap("群公告")
        tap("发布公告")
        type("周六下午三点读书会")
        tap("使用弹窗展示")
        tap("需群成员确认收到")
        tap("发布")
        // The stored announcement must carry both flags that were set on the form.
        until { server.groups.announcements.values.any { it.convId == group.id && it.flag("popup") && it.flag("require_confirm") } }
        see("周六下午三点读书会")
    }

    @Test
    fun memberConfirmsThePopupAnnouncementInTheChat() {
        val (alice, bob) = users()
        val group = server.conversations.create("group", "读书会", alice, listOf(bob))
        // Built directly on the server and stored under the same lock that until takes, so the
        // announcement is already waiting when Bob opens the chat.
        val notice = Announcement(server.nextId(), group.id, alice.id, server.now()).apply {
            body = buildJsonObject { put("content", "周六下午三点读书会"); put("popup", true); put("require_confirm", true) }
            synchronized(server) { server.groups.announcements[id] = this }
        }
        start(bob)
        tap("读书会")
        see("周六下午三点读书会")
        tap("确认收到")
        // Confirming adds Bob to the announcement's confirmed set.
        until { bob.id in notice.confirmed }
    }
}
