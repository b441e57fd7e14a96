/*
 * Drives the group info screens under Robolectric and Compose against a stub server, then checks
 * that each tap shows up as a change in the server's shared state. Each test gets fresh accounts
 * and a two-member group from field initializers. openInfo starts the app as one account and walks
 * to group info. The test then taps by visible label and confirms results by polling the server
 * with until, or by waiting for a toast. favourite and notice seed data under the server lock, and
 * they must run before openInfo so the first screen load already sees the data.
 */
package ink.kuke.chat.feature.group

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import ink.kuke.chat.apiAs
import ink.kuke.chat.feature.bots.BotApi
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.Announcement
import ink.kuke.chat.stub.Member
import ink.kuke.chat.stub.StubSticker
import ink.kuke.chat.stub.bots
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.groups
import ink.kuke.chat.stub.social
import ink.kuke.chat.stub.stickers
import ink.kuke.chat.stubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** More group jobs from group info: join requests, the group's emojis, its bots, an announcement's detail, edit and confirmations. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class GroupMoreJobsTest {
    /**
     * An empty rule attaches to no activity; startAs launches one later, and the returned scenario
     * is what close hands to endApp.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for every test, so each test starts with its own server and
     * nothing carries over between tests.
     */
    private val server = stubServer()
    private val alice = server.accounts.register("alice", "secret-1", "Alice")
    private val bob = server.accounts.register("bob", "secret-1", "Bob")
    /**
     * The group starts with exactly two members, alice and bob. The 1/2 confirmation count and the
     * 198 padding members in the full-group test both rest on this.
     */
    private val group = server.conversations.create("group", "读书会", alice, listOf(bob))
    /**
     * Stays null until openInfo runs, and endApp receives it as it is.
     */
    private var scenario: ActivityScenario<*>? = null

    @After
    fun close() = endApp(scenario)

    /**
     * Starts as me, opens the 读书会 chat, takes its 群资料 entry, and waits for the info title so that
     * later taps land on that screen.
     */
    private fun openInfo(me: Account) {
        scenario = compose.startAs(server, me)
        compose.openFromChat("读书会", "群资料")
        compose.see("群聊资料")
    }
    private fun until(check: () -> Boolean) = compose.until(server, check)
    /**
     * Only the latest toast is read, so this waits up to 30 s for the most recent toast to equal
     * the text exactly.
     */
    private fun toast(text: String) = compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == text }


    @Test
    fun ownerAcceptsOneJoinRequestAndRejectsTheOther() {
        val carol = server.accounts.register("carol", "secret-1", "Carol")
        val dave = server.accounts.register("dave", "secret-1", "Dave")
        // Only the first request carries a message. Its quoted text is what the test waits for to
        // know the request list has loaded.
        val asks = listOf(server.social.askToJoin(group, carol, "想加入", null), server.social.askToJoin(group, dave, null, null))
        openInfo(alice)
        compose.tap("群管理员审核")
        compose.see("「想加入」")
        // The checks that follow expect carol's request to be approved, so the first 通过 match has
        // to be her row.
        compose.tap("通过")
        until { carol.id in group.members && asks[0].status == "approved" }
        // Waiting until one approve button is left makes sure the approved row has gone before the
        // reject tap, so 拒绝 lands on dave's row.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("通过").fetchSemanticsNodes().size == 1 }
        compose.tap("拒绝")
        // Rejecting keeps dave out of the group and marks his request rejected.
        until { asks[1].status == "rejected" && dave.id !in group.members }
        // The empty-list text appears only once both requests are handled.
        compose.see("没有待处理的申请")
    }

    /**
     * 198 padded members plus alice and bob make 200, which equals the limit, so approving carol
     * would push the group past it.
     */
    @Test
    fun aFullGroupKeepsTheRequestAndOffersAnUpgrade() {
        // The free tier holds 200 members.
        repeat(198) { group.members[10_000_000L + it] = Member(10_000_000L + it) }
        val carol = server.accounts.register("carol", "secret-1", "Carol")
        val ask = server.social.askToJoin(group, carol, null, null)
        openInfo(alice)
        compose.tap("群管理员审核")
        compose.tap("通过")
        // The refusal gives the current count and the limit, both 200.
        compose.see("群里已有 200 人，达到当前档位上限 200 人。升级群档位后可以容纳更多成员，再回来通过这条申请。")
        // The refused approval leaves the request pending and carol outside the group.
        until { ask.status == "pending" && carol.id !in group.members }
        // Taps the last of all 去升级 matches, which the test expects to be the dialog's button
        // rather than another one behind it.
        compose.tap("去升级", compose.onAllNodesWithText("去升级").fetchSemanticsNodes().size - 1)
        compose.see("开通 Pro")
    }

    /**
     * Puts one sticker into alice's favourites and serves its bytes under its file name. The work
     * is held under the server's monitor, as every direct edit of server state in these tests is.
     */
    private fun favourite() = synchronized(server) {
        val sticker = StubSticker(server.nextId(), "smile.png", "image/png")
        // Maps the file name to a pair of mime type and bytes.
        server.stickers.files[sticker.name] = "image/png" to byteArrayOf(1, 2, 3)
        server.stickers.of(alice).add(sticker)
    }

    @Test
    fun aNewGroupEmojiNeedsANameNotTakenInTheGroup() {
        favourite()
        synchronized(server) {
            // Seeds an existing group emoji named 开心 that uses the same file, so that name is
            // already taken when the new one is added.
            server.groups.emojis[group.id] = mutableListOf(buildJsonObject { put("id", server.nextId()); put("name", "开心"); put("url", "/stickers/files/smile.png") })
        }
        openInfo(alice)
        compose.tap("群表情")
        // Waits until the existing emoji shows, matched by its content description.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("开心").fetchSemanticsNodes().isNotEmpty() }
        compose.tap("从收藏添加")
        compose.tapIcon("收藏表情")
        // No name has been typed yet, so the add is refused with the name-required toast.
        compose.tap("添加 1 个")
        toast("每个表情都要起名字")
        // Spaces around the name still count as a clash with 开心, as the expected toast shows.
        compose.type(" 开心 ")
        compose.tap("添加 1 个")
        toast("这个群里已经有同名的表情：开心")
    }

    @Test
    fun ownerAddsAGroupEmojiFromTheFavouritesRenamesAndDeletesIt() {
        favourite()
        openInfo(alice)
        compose.tap("群表情")
        compose.tap("从收藏添加")
        compose.tapIcon("收藏表情")
        // The inner space is dropped as well: the check below expects the stored name 开心.
        compose.type("开 心")
        compose.tap("添加 1 个")
        // singleOrNull passes only if exactly one emoji is stored for the group.
        until { server.groups.emojis[group.id]?.singleOrNull()?.get("name") == JsonPrimitive("开心") }
        compose.tapIcon("开心")
        compose.see("重命名表情")
        // Replaces the text of the first editable field, which is the rename dialog's name field.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("大笑")
        compose.tap("保存")
        until { server.groups.emojis[group.id]?.singleOrNull()?.get("name") == JsonPrimitive("大笑") }
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("大笑").fetchSemanticsNodes().isNotEmpty() }
        // A long press on the renamed emoji opens its menu with 删除.
        compose.onAllNodesWithContentDescription("大笑")[0].performTouchInput { longClick() }
        compose.tap("删除")
        compose.see("删除表情")
        // The menu item and the confirm button both read 删除, so the last match is taken as the
        // confirm dialog's button.
        compose.onAllNodesWithText("删除").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // isNullOrEmpty accepts either a removed key or an empty list.
        until { server.groups.emojis[group.id].isNullOrEmpty() }
    }

    @Test
    fun ownerPausesABotInTheGroupAndRemovesIt() {
        // The bot is made by bob and installed by alice through the app's BotApi. The calls
        // suspend, hence runBlocking.
        val bot = runBlocking {
            val made = BotApi(server.apiAs(bob)).create(buildJsonObject { put("name", "Weather"); put("description", "查天气") }).bot!!
            BotApi(server.apiAs(alice)).install(made.id, group.id)
            made
        }
        // The bot's account, checked below to leave the group's members on removal.
        val account = server.bots.byId.getValue(bot.id).account
        openInfo(alice)
        compose.see("群机器人")
        compose.see("查天气")
        // The clickable child of the row that holds Weather is its switch. Clicking it should
        // disable the single install.
        compose.onNode(hasClickAction() and hasParent(hasText("Weather"))).performClick()
        until { server.bots.installs.single().enabled == false }
        // The row opens the removal once the switch's request has settled.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("查天气") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Opening the row only works once the row is enabled again, which the wait above ensures.
        compose.onNode(hasText("查天气")).performClick()
        compose.tap("移出")
        // Removal deletes the install and takes the bot's account out of the members.
        until { server.bots.installs.isEmpty() && account.id !in group.members }
        // The bots section disappears once no bot is left.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("群机器人").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Builds an announcement from alice that requires confirmation. With confirmedBy set, that
     * account is marked both seen and confirmed at the server's time. The announcement is
     * registered under the server lock.
     */
    private fun notice(confirmedBy: Account? = null) = Announcement(server.nextId(), group.id, alice.id, server.now()).apply {
        body = buildJsonObject { put("content", "周六下午三点读书会"); put("require_confirm", true) }
        confirmedBy?.let { seen += it.id; confirmed[it.id] = server.now() }
        synchronized(server) { server.groups.announcements[id] = this }
    }

    @Test
    fun memberReadsAnAnnouncementsDetailAndConfirmsIt() {
        val notice = notice()
        openInfo(bob)
        compose.tap("群公告")
        compose.tap("周六下午三点读书会")
        compose.see("需确认")
        // Opening the detail marks bob as seen with no tap.
        until { bob.id in notice.seen }
        compose.tap("确认收到")
        // Only the 确认收到 tap adds bob to confirmed; after it the label changes.
        until { bob.id in notice.confirmed }
        compose.see("已确认收到")
    }

    @Test
    fun anAnnouncementDeletedWhileOpenShowsAsDeleted() {
        val notice = notice()
        openInfo(bob)
        compose.tap("群公告")
        compose.tap("周六下午三点读书会")
        compose.see("需确认")
        // Deletes through alice's API while bob's detail page is open. The page has to notice the
        // deletion by itself.
        runBlocking { server.apiAs(alice).delete("/conversations/${group.id}/announcements/${notice.id}") }
        compose.see("该公告已删除")
        compose.tapIcon("返回")
        // Back on the list, the deleted announcement is gone and the empty text shows.
        compose.see("还没有群公告")
    }

    @Test
    fun ownerSeesWhoConfirmedAndEditsTheAnnouncement() {
        // bob has confirmed and alice has not, which gives 1 of the group's 2 members.
        val notice = notice(confirmedBy = bob)
        openInfo(alice)
        compose.tap("群公告")
        compose.see("1/2 人已确认")
        compose.tap("周六下午三点读书会")
        compose.tap("确认情况")
        compose.see("Bob")
        // The unconfirmed tab lists alice, the only member who has not confirmed.
        compose.tap("未确认")
        compose.see("Alice")
        compose.tapIcon("返回")
        compose.tapIcon("编辑")
        // Waits for the edit field, since the editor may open only after a load.
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("周日上午十点读书会")
        compose.tap("保存")
        // An edit sets editedAt and the new content, and keeps bob's earlier confirmation.
        until { notice.editedAt != null && notice.body["content"] == JsonPrimitive("周日上午十点读书会") && bob.id in notice.confirmed }
        compose.see("周日上午十点读书会")
    }
}
