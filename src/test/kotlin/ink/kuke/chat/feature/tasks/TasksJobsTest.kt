/*
 * Drives the app under Robolectric against the stub server. Tasks are seeded through TaskApi as a
 * chosen account, and start launches the app with a saved session for `me`. Compose matchers then
 * walk the task screens, while until polls the server's state under its lock. JUnit builds a new
 * instance for each test, so the accounts and the group are registered afresh every time.
 */
package ink.kuke.chat.feature.tasks

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ink.kuke.chat.startMain
import ink.kuke.chat.conversationsLoaded
import ink.kuke.chat.MainActivity
import ink.kuke.chat.apiAs
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stubServer
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.conversations
import ink.kuke.chat.stub.tasks
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The task jobs from the start: my tasks, a task's page, creating one, group tasks, live updates. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class TasksJobsTest {
    /**
     * An empty rule: start launches the activity through compose.startMain, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = stubServer()
    /**
     * Kept so close can end the activity after each test; it stays null if a test never calls
     * start.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Closes the app this test opened, as the other job tests do. */
    @After
    fun close() { scenario?.close() }
    private val me = server.accounts.register("tina", "secret-1", "Tina")
    private val mate = server.accounts.register("mark", "secret-1", "Mark")
    /**
     * A group holding `me` and `mate`; every task made through create is placed here.
     */
    private val team = server.conversations.create("group", "Team", me, listOf(mate))

    /** The task API as [user], through the app's own client. */
    private fun tasksAs(user: Account) = TaskApi(server.apiAs(user))

    /**
     * Whoever creates the task, it is always assigned to `me`. The call blocks until the server
     * answers, and due_at is sent only when it is given.
     */
    private fun create(title: String, by: Account = me, due: String? = null) = runBlocking {
        tasksAs(by).create(buildJsonObject {
            put("conversation_id", team.id)
            put("title", title)
            put("assignee_ids", JsonArray(listOf(JsonPrimitive(me.id))))
            due?.let { put("due_at", it) }
        })
    }

    private fun start(tasks: Boolean = true) {
        // The session is saved before launch, so the app opens already signed in as `me`.
        runBlocking { SessionStore(context).save(Session(server.accounts.issueToken(me), User(me.id, me.username, me.nickname))) }
        scenario = compose.startMain()
        compose.conversationsLoaded()
        // Opens the tasks screen through two taps, unless a test wants to begin on the chat list.
        if (tasks) listOf("空间", "任务").forEach { tap(hasText(it)) }
    }

    /** Waits for a node that is laid out (a node composed from a late answer has no size yet). */
    private fun see(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().any { it.size.height > 0 } }

    private fun tap(matcher: SemanticsMatcher) {
        see(matcher)
        // Clicks the first match that has a height, skipping copies that are not laid out yet.
        compose.onAllNodes(matcher).fetchSemanticsNodes().indexOfFirst { it.size.height > 0 }
            .let { compose.onAllNodes(matcher)[it].performClick() }
    }

    private fun type(text: String) {
        see(hasSetTextAction())
        // Types into the first text field in node order, so it must be the intended field.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
    }

    /**
     * Polls server state under the server's lock for up to 30 seconds.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(30_000) { synchronized(server) { check() } }

    @Test
    fun myTasksShowTheListTheDashboardAndTheActivity() {
        // The only task, so the overview's total reads 1 and the activity tab shows its creation.
        create("Write the plan", due = toApiTime(LocalDate.now().atTime(23, 59)))
        start()
        see(hasText("Write the plan"))
        tap(hasContentDescription("概览"))
        see(hasText("全部 1"))
        tap(hasText("动态"))
        see(hasText("Tina 创建了任务"))
    }

    @Test
    fun aTaskIsCreatedWithItsCardInTheGroup() {
        start()
        tap(hasContentDescription("新建任务"))
        type("Book the hall")
        tap(hasText("创建"))
        // Waits for the server to hold the new task with `me` as an assignee before checking the
        // screen.
        until { server.tasks.byId.values.any { it.title == "Book the hall" && me.id in it.assignees } }
        see(hasText("Book the hall"))
        // Creating a task also posts a card message to the group, and that message's metadata must
        // carry the task type and title.
        val card = synchronized(server) { team.messages.last().metadata.toString() }
        assertTrue(card, "\"type\":\"task\"" in card && "Book the hall" in card)
    }

    @Test
    fun aTaskIsCompletedCommentedEditedAndDeleted() {
        val task = create("Fix the door")
        start()
        tap(hasText("Fix the door"))
        tap(hasText("完成任务"))
        until { server.tasks.byId[task.id]?.status == "completed" }
        see(hasText("已完成"))
        type("Done with new hinges")
        tap(hasText("发送"))
        see(hasText("Done with new hinges"))
        tap(hasText("优先级"))
        tap(hasText("P0  紧急"))
        // Choosing P0 is stored on the server as priority urgent.
        until { server.tasks.byId[task.id]?.priority == "urgent" }
        tap(hasContentDescription("更多"))
        tap(hasText("删除任务"))
        tap(hasText("删除"))
        until { task.id !in server.tasks.byId }
        // Deleting the task also drops its comment, so the server holds no comments.
        assertEquals(0, server.tasks.comments.size)
    }

    @Test
    fun aGroupsTasksShowItsProgressFromTheChat() {
        create("Buy paint")
        val done = create("Sweep")
        // One of the two tasks is completed before launch, so the group's progress reads 1/2 ·
        // 50%.
        runBlocking { tasksAs(me).complete(done.id, true) }
        // Starts on the chat list, so the group tasks are reached from the conversation.
        start(tasks = false)
        tap(hasText("Team"))
        tap(hasContentDescription("群任务"))
        see(hasText("1/2 · 50%"))
        tap(hasText("Buy paint"))
        see(hasText("完成任务"))
    }

    @Test
    fun anotherMembersNewTaskReachesTheOpenListLive() {
        start()
        see(hasText("没有任务"))
        // The empty list is already on screen when `mate` creates this task, so it must appear
        // with no action taken in the app.
        create("Order chairs", by = mate)
        see(hasText("Order chairs"))
    }

    @Test
    fun onlyEditorsChangeATaskAndEveryChangeIsChecked() {
        // `mate` creates this task, but create assigns it to `me`, so `me` may edit it only as its
        // assignee.
        val task = create("Paint the wall", by = mate)
        val stranger = server.accounts.register("sam", "secret-1")
        runBlocking {
            val api = tasksAs(me)
            // An assignee may complete the task, which notes it in the task's activity.
            assertEquals("completed", api.complete(task.id, true).status)
            assertEquals(listOf("created", "completed"), api.taskActivities(task.id).map { it.type })
            // The scopes: assigned to me, created by me (none), and nothing done unless asked.
            assertEquals(listOf(task.id), api.tasks("assigned", true).map { it.id })
            assertEquals(emptyList<Long>(), api.tasks("created", true).map { it.id })
            // The only task is now completed, so a scope asked without completed tasks comes back
            // empty.
            assertEquals(emptyList<Long>(), api.tasks("all", false).map { it.id })
            // An empty comment and a non-member assignee are refused; a stranger sees no task.
            assertEquals(422, runCatching { api.addComment(task.id, " ") }.exceptionOrNull().status())
            val bad = buildJsonObject { put("assignee_ids", JsonArray(listOf(JsonPrimitive(stranger.id)))) }
            assertEquals(422, runCatching { api.update(task.id, bad) }.exceptionOrNull().status())
            // The stranger belongs to no group, so the task is hidden from them as 404, not
            // refused as 403.
            assertEquals(404, runCatching { tasksAs(stranger).task(task.id) }.exceptionOrNull().status())
            // A member who is neither creator, assignee nor admin can read but not delete it.
            val other = server.accounts.register("olga", "secret-1")
            // `other` is placed straight into the group's member map, under the server's lock.
            synchronized(server) { team.members[other.id] = ink.kuke.chat.stub.Member(other.id) }
            assertEquals(false, tasksAs(other).task(task.id).canEdit)
            assertEquals(403, runCatching { tasksAs(other).delete(task.id) }.exceptionOrNull().status())
        }
    }

    /**
     * The HTTP status of a failed call; null when the call succeeded or failed with some other
     * error.
     */
    private fun Throwable?.status(): Int? = (this as? ApiException)?.status
}
