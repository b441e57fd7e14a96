/*
 * Drives the settings pages end to end under Robolectric. Each test seeds the stub server for
 * alice, signs in either by a saved session (launch) or through the login screen, then walks Space
 * → 设置 → a page by tapping labels. Results are checked on screen and in the server's account
 * fields, reports and settings objects, read while holding the server's monitor. The appearance
 * and nav-order tests also change stores that persist on disk, and reset the shared store in
 * finally.
 */
package ink.kuke.chat.feature.settings

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.startMain
import ink.kuke.chat.MainActivity
import ink.kuke.chat.clearSession
import ink.kuke.chat.launchApp
import ink.kuke.chat.tap
import ink.kuke.chat.type
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.feature.appearance.AppearanceStore
import ink.kuke.chat.feature.appearance.AvatarShape
import ink.kuke.chat.feature.appearance.DarkMode
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.appUpdates
import ink.kuke.chat.stub.settings
import ink.kuke.chat.stub.social
import ink.kuke.chat.stubServer
import ink.kuke.chat.waitShowing
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings pages' jobs from MainActivity: Space → 设置, then each page through the app's own rows. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SettingsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = stubServer()
    private val alice: Account = server.accounts.register("alice", "secret-1", "Alice")
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    private fun launch() {
        // The session is saved with a server-issued token before startMain, so the app opens
        // signed in and the login screen is skipped.
        runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(alice), User(id = alice.id, username = alice.username, nickname = alice.nickname))) }
        scenario = compose.startMain()
    }

    /** The Space tab, tapped again while a first tap lands before the tabs take it. */
    private fun space() {
        // At most three tries, each waiting 10 s for 后台接收消息, the Space page's marker; after the
        // third failure it returns quietly and the next wait fails instead.
        repeat(3) {
            tap("空间")
            if (runCatching { compose.waitUntilAtLeastOneExists(hasText("后台接收消息"), 10_000) }.isSuccess) return
        }
    }

    private fun open(page: String? = null) {
        launch()
        space()
        tap("设置")
        page?.let { tap(it) }
    }

    private fun see(text: String) = compose.waitShowing(hasText(text, substring = true), 30_000)

    private fun tap(text: String, substring: Boolean = false) {
        // Matches on text, optionally as a substring, or on a content description, so icon buttons
        // can be tapped by their label.
        val m = hasText(text, substring) or hasContentDescription(text)
        compose.waitShowing(m, 30_000)
        compose.onAllNodes(m)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun type(field: String, text: String) {
        val m = hasSetTextAction() and hasText(field, substring = true)
        compose.waitShowing(m, 30_000)
        // The field is matched by its current text and replaced, so a field prefilled with "Alice"
        // is found by that value.
        compose.onAllNodes(m)[0].apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }

    private fun waitFor(what: () -> Boolean) = compose.waitUntil(30_000) { synchronized(server) { what() } }

    /**
     * Returns the account field's JSON string content, or null when the field is absent.
     */
    private fun field(key: String) = synchronized(server) { alice.fields[key]?.jsonPrimitive?.content }

    @Test
    fun profile_editsNameAndPresence_setsPokeAndBirthday() {
        open("我的资料")
        // The nickname field is found by its current value, Alice.
        type("Alice", "小艾")
        tap("保存资料")
        waitFor { alice.nickname == "小艾" }
        tap("别人在聊天列表和资料卡上看到的状态", substring = true)
        tap("忙碌")
        type("留空就显示状态名", "在写作业")
        tap("完成")
        see("在线状态已更新")
        assertEquals("busy", field("presence_status"))
        assertEquals("在写作业", field("presence_text"))
        tap("拍一拍")
        type("的小脑袋", "的肩膀")
        tap("保存")
        waitFor { field("poke_suffix") == "的肩膀" }
        assertEquals("拍", field("poke_action"))
        // The birthday fields are found by their prefilled year, month and day and replaced in
        // turn with 2009, 3 and 14.
        type("2008", "2009")
        type("10", "3")
        type("12", "14")
        tap("保存生日")
        see("生日已保存")
        // Drops show_year, prints the map and joins its digit runs with "-". The result reads
        // year-month-day only while the map keeps that key order.
        assertEquals("2009-3-14", server.social.birthdays[alice.id]!!.filterKeys { it != "show_year" }.toString().let {
            Regex("\\d+").findAll(it).joinToString("-") { m -> m.value }
        })
    }

    @Test
    fun security_showsTheLastSignIn_bindsCcwByTheCodeInItsBio_thenChangesThePasswordByAComment() {
        // Signing in through the login screen is what records the last sign-in IP and device shown
        // on the security page.
        clearSession()
        scenario = compose.launchApp()
        compose.type("输入用户名", "alice")
        compose.type("输入密码", "secret-1")
        compose.tap("登录")
        space()
        tap("设置")
        tap("账号与安全")
        val ip = synchronized(server) { server.accounts.lastSignIn.getValue(alice.id)["last_login_ip"]!!.jsonPrimitive.content }
        // The app and the stub server run in the same process, so the recorded sign-in address is
        // a loopback one.
        assertTrue(InetAddress.getByName(ip).isLoopbackAddress)
        see("设备：android · kukechat-web/android-2.0.0")
        see("IP：$ip")
        see("在 https://")
        val code = synchronized(server) { server.settings.challenges.getValue(alice.id).code }
        // The user pastes the code into the CCW profile, on the outside site the stand-in plays.
        synchronized(server) { server.settings.ccwSite["ccw-7"] = "艾丽丝" to "你好 $code" }
        see("已绑定 艾丽丝")
        tap("开始修改密码")
        type("新密码，至少 6 位", "new-secret")
        // The password code is read only after the new password has been entered.
        val verify = synchronized(server) { server.settings.passwordCodes.getValue(alice.id).code }
        tap("提交")
        // Submitting before the comment exists is refused, and the stored password stays the old
        // one.
        see("还没在评论区看到验证码")
        assertEquals("secret-1", alice.password)
        // Once the comment is in, the change finishes without another tap.
        synchronized(server) { server.settings.ccwComments += "ccw-7" to "验证 $verify" }
        see("密码已修改")
        assertEquals("new-secret", alice.password)
    }

    /** A narrower screen: at 360dp and up the host re-measures a platform-width dialog with a text field every frame. */
    @Test
    @Config(qualifiers = "w320dp-h760dp")
    fun reports_reconsiderARejectedReport_andPenalties_appealOne() {
        val report = server.settings.report(alice, "message", "辱骂他人")
        server.settings.review(report, "rejected", "未发现违规")
        val v = server.settings.penalise(alice, "刷屏", 1, 2, "mute", 24, "连续发送重复消息")
        open("举报记录")
        see("未发现违规")
        tap("申请复议")
        type("理由", "太短了")
        // "太短了" is under 10 characters, so the hint shows and 提交 stays disabled.
        see("至少 10 字")
        compose.onNode(hasText("提交")).assertIsNotEnabled()
        // The field is now found by the text typed into it, 太短了, and replaced.
        type("太短了", "那条消息明明在骂人，评审漏看了上下文")
        tap("提交")
        see("已申请复议，正在复审")
        assertEquals("pending", synchronized(server) { report.reconsiderStatus })
        tap("返回")
        tap("处罚与申诉")
        see("连续发送重复消息")
        tap("申诉")
        type("理由", "重复的是系统重发")
        tap("提交申诉")
        see("申诉处理中")
        assertEquals("重复的是系统重发", synchronized(server) { v.appealText })
    }

    @Test
    @Config(qualifiers = "w320dp-h760dp")
    fun reconsider_aStaleCaseClosesTheDialogAndReloads_otherFailuresKeepItOpen() {
        val gone = server.settings.report(alice, "user", "冒充他人")
        val stale = server.settings.report(alice, "message", "辱骂他人")
        listOf(gone, stale).forEach { server.settings.review(it, "rejected", "未发现违规") }
        open("举报记录")
        see("冒充他人")
        tap("申请复议") // the newest report, listed first
        type("理由", "那条消息明明在骂人，评审漏看了上下文")
        // The case is closed on the server while the dialog is open, so the submit meets a stale
        // report.
        synchronized(server) { stale.reconsiderStatus = "upheld" }
        tap("提交")
        see("复议结果：维持原结论")
        // No 提交 node is left, which shows that the dialog closed after the stale reply.
        assertEquals(0, compose.onAllNodes(hasText("提交")).fetchSemanticsNodes().size)
        tap("申请复议")
        type("理由", "头像和昵称都照搬了我的账号")
        // The report is removed before submitting; this failure keeps the dialog open with the
        // typed reason still in it.
        synchronized(server) { server.settings.reports.remove(gone.id) }
        tap("提交")
        see("没有这条举报")
        see("头像和昵称都照搬了我的账号")
    }

    @Test
    fun about_findsTheNewRelease_andTheChangelogListsThem() {
        server.appUpdates.publish("0.0.1", "第一版")
        // 99.0.0 is above the installed version and is offered as the new release; 0.0.1 only
        // shows up in the changelog.
        server.appUpdates.publish("99.0.0", "新增外观设置")
        open("关于与更新")
        see("发现新版本 v99.0.0")
        tap("更新日志")
        see("新增外观设置")
        see("第一版")
    }

    /** The brightness (0–255) of the screen's top-left corner, behind the page title. */
    private fun corner(): Int = compose.onRoot().captureToImage().asAndroidBitmap().getPixel(4, 4).let {
        (android.graphics.Color.red(it) + android.graphics.Color.green(it) + android.graphics.Color.blue(it)) / 3
    }

    @Test
    fun appearance_appliesAtOnce_andIsKeptAfterARestart() {
        // The shared store is captured so that finally can reset it, and the dark mode written
        // here doesn't carry into other tests.
        val store = AppearanceStore.shared(context)
        try {
            open("外观")
            see("深浅色")
            tap("浅色")
            compose.waitForIdle()
            // A light page gives a bright corner, above 128; after 深色 it must fall below 128.
            assertTrue(corner() > 128)
            tap("深色")
            tap("薄荷")
            tap("圆角方形")
            tap("稍大")
            compose.waitForIdle()
            assertTrue(corner() < 128)
            // The activity is closed before the store is read back from disk.
            scenario?.close()
            // A new store reads what was written to disk, as after a restart of the process.
            compose.waitUntil(30_000) { AppearanceStore(context).state.value.let { it.mode == DarkMode.Dark && it.fontIndex == 3 } }
            val kept = AppearanceStore(context).state.value
            assertEquals("mint", kept.presetId)
            assertEquals(AvatarShape.Rounded, kept.avatarShape)
            launch()
            space()
            tap("设置")
            // The settings row sums up the kept preset and mode after the relaunch.
            see("薄荷 · 深色")
            assertTrue(corner() < 128)
        } finally {
            store.reset()
        }
    }

    @Test
    fun drawer_showsCountersAndSetsPresence_andOpensFavourites() {
        val bob = server.accounts.register("bob", "secret-2", "Bob")
        // Bob's message in the direct chat is bookmarked by alice, under the lock, so 收藏 lists it.
        val m = server.conversations.let { it.post(it.direct(alice, bob), bob, "text", "周六去爬山") }
        server.conversations.let { it.post(it.direct(alice, bob), alice, "text", "好的") }
        synchronized(server) { m.bookmarkedBy += alice.id }
        launch()
        see("消息")
        // The drawer counts who is online when it opens, so it opens once the app's link is up.
        compose.waitUntil(30_000) { server.connected(alice.id) }
        tap("A")
        see("ID ${alice.id}")
        see("1 人在线")
        tap("在线")
        tap("游戏中")
        tap("完成")
        see("游戏中")
        assertEquals("gaming", field("presence_status"))
        tap("收藏")
        see("周六去爬山")
    }

    @Test
    fun space_opensTheKeepAliveGuide_whoseStepsStartSystemSettings() {
        launch()
        space()
        tap("后台接收消息")
        see("不限制后台耗电")
        tap("去设置")
        // Robolectric records started activities instead of running them, and nextStartedActivity
        // takes the intent that 去设置 fired.
        val started = org.robolectric.Shadows.shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started?.action)
        // The intent names this app's own package as a package: URI.
        assertEquals("package:${context.packageName}", started?.dataString)
    }

    @Test
    fun navOrder_aRowDraggedByItsHandleChangesTheBottomBar() {
        val store = NavPrefsStore.shared(context)
        try {
            open("底栏与功能排序")
            compose.waitShowing(hasContentDescription("拖动排序"), 30_000)
            val handles = compose.onAllNodes(hasContentDescription("拖动排序"))
            // pitch is the distance between two handle centres. Fifteen moves of pitch/10 carry
            // the second row 1.5 rows down, past the third.
            val pitch = handles[1].fetchSemanticsNode().boundsInRoot.center.y - handles[0].fetchSemanticsNode().boundsInRoot.center.y
            // 动态 (second) goes below 组队中心 (third): 组队中心 takes its place in the bar.
            handles[1].performTouchInput {
                down(center)
                repeat(15) { moveBy(Offset(0f, pitch / 10)) }
                up()
            }
            // The drag swaps the second and third entries: contacts, teamup, feed.
            compose.waitUntil(30_000) { store.order.value.take(3) == listOf("contacts", "teamup", "feed") }
            tap("返回")
            // The new order shows both in the settings summary and in the bottom bar.
            see("联系人 · 组队中心")
            tap("返回")
            see("组队中心")
        } finally {
            store.reset()
        }
    }
}
