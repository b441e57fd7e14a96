package ink.kuke.chat.feature.auth

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ink.kuke.chat.launching
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.clearSession
import ink.kuke.chat.closeApp
import ink.kuke.chat.launchApp
import ink.kuke.chat.see
import ink.kuke.chat.storeSession
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.tap
import ink.kuke.chat.texts
import ink.kuke.chat.type
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Account jobs from MainActivity against the stand-in: register, sign in, sign out, forced sign-outs, forgot password. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AccountJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<KukeApp>()
    private val server = stubServer()

    @After
    fun close() = closeApp()

    /**
     * States of the unique work named kukechat-catch-up: a signed-in app has one enqueued, and a
     * sign-out from settings leaves it cancelled.
     */
    private fun catchUp() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("kukechat-catch-up").get().map { it.state }

    @Test
    fun registersAndTheSessionSurvivesARestart() {
        // Launches signed out, with no session left by another test.
        clearSession()
        val scenario = compose.launchApp()
        compose.tap("注册新账号")
        compose.type("字母、数字、_ . -", "carol")
        compose.type("显示给别人看的名字", "Carol")
        compose.type("至少 6 位", "secret-3")
        compose.type("再输入一次", "secret-3")
        compose.tap("创建账号")
        // This tab is only reachable once signed in, so seeing it means registering also signed
        // carol in.
        compose.see("空间")
        val carol = server.accounts.find("carol")!!
        assertEquals("Carol", carol.nickname)
        // The session is written asynchronously, so a fresh SessionStore is polled until it holds
        // carol's id.
        compose.waitUntil(10_000) { runBlocking { SessionStore(app).load() }?.user?.id == carol.id }
        // recreate is wrapped in launching because the relaunched activity draws only after its
        // load effect runs; the stored session must bring back the signed-in screen and the
        // socket.
        compose.launching { scenario.recreate() }
        compose.see("空间")
        compose.waitUntil(10_000) { server.connected(carol.id) }
    }

    @Test
    fun signInRefusesAnEmptyFieldAndAWrongPassword() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        clearSession()
        compose.launchApp()
        compose.type("输入用户名", "alice")
        compose.tap("登录")
        // An empty password is refused with a prompt.
        compose.see("请输入密码")
        compose.type("输入密码", "secret-0")
        compose.tap("登录")
        // A wrong password is refused, and the app stays on the sign-in screen.
        compose.see("用户名或密码不对")
        assertFalse("空间" in compose.texts())
        compose.type("••••••••", "secret-1") // the password field, masked
        compose.tap("登录")
        compose.see("空间")
        compose.waitUntil(10_000) { server.connected(alice.id) }
    }

    @Test
    fun signOutFromSettingsTearsTheSessionDown() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        storeSession(server, alice)
        compose.launchApp()
        // Waits for both the socket and the enqueued catch-up work, so the cancelled state checked
        // below is a change made by the sign-out.
        compose.waitUntil(10_000) { server.connected(alice.id) && catchUp() == listOf(WorkInfo.State.ENQUEUED) }
        compose.tap("空间")
        compose.see("后台接收消息")
        compose.tap("设置")
        // Tapped twice: first the settings entry, then the confirmation with the same label.
        compose.tap("退出登录")
        compose.tap("退出登录")
        compose.see("忘记密码？")
        compose.waitUntil(10_000) { !server.connected(alice.id) && runBlocking { SessionStore(app).load() } == null }
        assertEquals(listOf(WorkInfo.State.CANCELLED), catchUp())
        // A sign-out the user asks for sets no cause, unlike the forced ones below.
        assertNull(app.graph.signedOut.value)
    }

    @Test
    fun forcedSignOutsSayWhyOnTheSignInScreen() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        val bob = server.accounts.register("bob", "secret-2", "Bob")
        server.conversations.let { it.post(it.direct(alice, bob), bob, "text", "在吗") }
        val graph = app.graph
        // The app fetches its device as it starts, before this test's stand-in may be up; a
        // sign-in, which this test skips, waits for that fetch and starts it again.
        runBlocking { graph.api.primeDevice().await() }
        storeSession(server, alice)
        compose.launchApp()
        // Each cause, then what the sign-in screen says; the first three reach the app on its next call.
        val causes = listOf<Pair<() -> Unit, String>>(
            { server.accounts.revokeAll(alice) } to "登录已过期",
            { server.accounts.suspend(alice, "刷屏", "2030-01-01T00:00:00Z", false) } to "原因：刷屏\n解封时间：2030-01-01T00:00:00Z",
            { server.accounts.banDevice(graph.api.device.token()!!, "批量注册", null, true) } to "原因：批量注册\n永久封禁",
            { server.accounts.resetPassword(alice, "secret-9") } to "密码已被重置",
        )
        for ((i, cause) in causes.withIndex()) {
            // After the first round the previous cause has signed alice out, so a fresh token goes
            // straight into the live session to sign her back in without the UI.
            if (i > 0) runBlocking { graph.session.save(Session(server.accounts.issueToken(alice), User(alice.id, "alice", "Alice"))) }
            compose.waitUntil(10_000) { server.connected(alice.id) }
            // Seeing bob's message shows that the list loaded under this session before the cause
            // strikes.
            compose.see("在吗")
            synchronized(server) { cause.first() }
            // Opening Bob's chat makes the next call that the first three causes need; the
            // password reset is expected to show without it.
            if (i < 3) compose.tap("Bob")
            compose.see(cause.second)
            // Each forced sign-out must clear the session and drop the socket before the next
            // round.
            compose.waitUntil(10_000) { graph.session.session.value == null && !server.connected(alice.id) }
            // Suspension and bans are undone by hand so the next round's session is not refused
            // for the previous cause.
            alice.suspension = null
            server.accounts.bannedDevices.clear()
        }
    }

    @Test
    fun forgotPasswordResetsWithTheCcwCodeOnceItIsPosted() {
        val alice = server.accounts.register("alice", "secret-1", "Alice")
        // With a profile set, the forgot-password path offers the code reset instead of a manual
        // request.
        alice.ccwProfile = "https://www.ccw.site/student/alice"
        clearSession()
        compose.launchApp()
        compose.tap("忘记密码？")
        compose.type("输入你的用户名", "alice")
        compose.tap("用 CCW 验证码重置")
        compose.see("复制验证码")
        val code = synchronized(server) { server.accounts.ccwChallenges.getValue(alice.id) }
        compose.see(code)
        compose.type("至少 6 位", "secret-9")
        compose.tap("我已评论，完成重置")
        // Not posted yet: the sheet keeps retrying every 5 s until the CCW side shows the code.
        compose.see("已开启每 5 秒自动重试")
        assertEquals("secret-1", alice.password)
        // Once the code is posted, the next automatic retry resets the password; 15 s leaves room
        // for a 5 s interval.
        synchronized(server) { server.accounts.ccwComments += code }
        compose.waitUntil(15_000) { "密码已重置，用新密码登录吧。" in compose.texts() }
        compose.tap("回去登录")
        compose.type("输入密码", "secret-9")
        compose.tap("登录")
        compose.see("空间")
    }

    @Test
    fun anAccountWithoutCcwFilesAManualResetRequest() {
        // No profile is set, so the forgot-password path leads to a manual request.
        server.accounts.register("alice", "secret-1", "Alice")
        clearSession()
        compose.launchApp()
        compose.tap("忘记密码？")
        compose.type("输入你的用户名", "nobody")
        compose.see("没有找到这个账号")
        // Retypes the field that now shows "nobody".
        compose.type("nobody", "alice")
        compose.see("没有绑定 CCW")
        compose.type("https://www.ccw.site/student/…", "https://www.ccw.site/alice")
        compose.type("审核通过后生效，至少 6 位", "secret-9")
        compose.type("说说账号的情况，至少 10 个字", "换了手机，忘了密码，主页可以证明是我")
        compose.tap("提交申诉")
        compose.see("CCW 主页地址的格式是")
        compose.type("https://www.ccw.site/alice", "https://www.ccw.site/student/alice")
        compose.tap("提交申诉")
        compose.see("申诉已提交")
        val request = synchronized(server) { server.accounts.resetRequests.single() }
        // Values are JSON elements, so toString keeps the quotes that trim removes.
        assertEquals("https://www.ccw.site/student/alice", request["ccw_profile_url"].toString().trim('"'))
        assertTrue(request["reason"].toString().contains("换了手机"))
    }
}
