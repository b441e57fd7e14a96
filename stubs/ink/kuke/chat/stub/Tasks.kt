// Stand-in for the KukeChat API host: tasks (/tasks/...): a group conversation's tasks and subtasks,
// their comments and activity, each user's task groups (board columns) and dashboard, and the
// task.changed events that tell every user who sees a task to reload it.
package ink.kuke.chat.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StubTask(val id: Long, val conversationId: Long, val creatorId: Long, val parentId: Long?, val createdAt: String) {
    var title = ""
    var description = ""
    var status = "pending"
    var priority = "normal"
    var dueAt: String? = null
    var remindAt: String? = null
    var assignees = LinkedHashSet<Long>()
    var watchers = LinkedHashSet<Long>()
    var updatedAt = createdAt
    val closed: Boolean get() = status == "completed" || status == "cancelled"
}

class TaskNote(val id: Long, val taskId: Long, val userId: Long, val type: String, val content: String, val payload: JsonObject?, val createdAt: String)

class Tasks(private val server: StubServer) {
    val byId = LinkedHashMap<Long, StubTask>()
    val comments = ArrayList<TaskNote>()
    val activities = ArrayList<TaskNote>()
    /** Each user's task groups: group id to (owner, name). */
    val groups = LinkedHashMap<Long, Pair<Long, String>>()
    /** Which of a user's groups a task sits in, by (user, task). */
    val placement = HashMap<Pair<Long, Long>, Long>()

    private val zone = ZoneId.systemDefault()

    fun conv(task: StubTask): Conv? = server.conversations.byId[task.conversationId]

    fun sees(task: StubTask, user: Long): Boolean =
        conv(task)?.members?.containsKey(user) == true || user == task.creatorId || user in task.assignees || user in task.watchers

    fun canEdit(task: StubTask, user: Long): Boolean {
        val role = conv(task)?.members?.get(user)?.role
        return user == task.creatorId || user in task.assignees || role == "owner" || role == "admin"
    }

    fun of(id: Long, me: Account): StubTask =
        byId[id]?.takeIf { sees(it, me.id) } ?: throw HttpError(404, "task_not_found", "任务不存在或已删除")

    fun editable(id: Long, me: Account): StubTask =
        of(id, me).also { if (!canEdit(it, me.id)) throw HttpError(403, "task_forbidden", "只有创建人、负责人和群管理可以修改任务") }

    fun note(list: MutableList<TaskNote>, task: StubTask, me: Account, type: String, content: String = "", payload: JsonObject? = null) =
        TaskNote(server.nextId(), task.id, me.id, type, content, payload, server.now()).also { list += it }

    /** Tells everyone who sees [task] that it changed. */
    fun changed(task: StubTask, action: String) {
        task.updatedAt = server.now()
        val users = (conv(task)?.members?.keys.orEmpty() + task.creatorId + task.assignees + task.watchers).toSet()
        val data = buildJsonObject {
            put("task_id", task.id)
            put("conversation_id", task.conversationId)
            put("action", action)
        }
        users.forEach { server.push(it, "task.changed", data) }
    }

    /** Completes or reopens [task], noting it on the task and, for a subtask, on its parent. */
    fun complete(task: StubTask, me: Account, done: Boolean) {
        if (task.closed == done && task.status != "cancelled") return
        task.status = if (done) "completed" else "pending"
        note(activities, task, me, if (done) "completed" else "reopened")
        task.parentId?.let(byId::get)?.let { parent ->
            note(activities, parent, me, if (done) "subtask_completed" else "subtask_reopened", payload = buildJsonObject { put("subtask_id", task.id) })
            changed(parent, "subtask")
        }
        changed(task, if (done) "completed" else "reopened")
    }

    private fun user(id: Long): JsonElement = server.accounts.byId[id]?.json() ?: JsonNull

    fun json(t: StubTask, viewer: Long): JsonObject = buildJsonObject {
        val subs = byId.values.filter { it.parentId == t.id }
        val group = placement[viewer to t.id]
        put("id", t.id)
        put("title", t.title)
        put("description", t.description)
        put("status", t.status)
        put("priority", t.priority)
        put("due_at", t.dueAt)
        put("remind_at", t.remindAt)
        put("conversation_id", t.conversationId)
        put("conversation_title", conv(t)?.title)
        put("parent_id", t.parentId)
        put("group_id", group)
        put("group_name", group?.let { groups[it]?.second })
        put("creator", user(t.creatorId))
        put("assignees", JsonArray(t.assignees.map(::user)))
        put("watchers", JsonArray(t.watchers.map(::user)))
        put("can_edit", canEdit(t, viewer))
        put("subtask_done", subs.count { it.status == "completed" })
        put("subtask_total", subs.size)
        put("created_at", t.createdAt)
        put("updated_at", t.updatedAt)
    }

    fun noteJson(n: TaskNote): JsonObject = buildJsonObject {
        put("id", n.id)
        put("task_id", n.taskId)
        put("task_title", byId[n.taskId]?.title)
        put(if (n.type == "comment") "author" else "actor", user(n.userId))
        if (n.type == "comment") put("content", n.content) else put("type", n.type)
        n.payload?.let { put("payload", it) }
        put("created_at", n.createdAt)
    }

    /** My assigned top-level tasks counted by status and due time, as the dashboard shows them. */
    fun dashboard(me: Account): JsonObject {
        val mine = byId.values.filter { it.parentId == null && me.id in it.assignees && sees(it, me.id) }
        val open = mine.filter { !it.closed }
        val now = Instant.now()
        val today = LocalDate.now(zone)
        fun due(t: StubTask) = t.dueAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        fun day(t: StubTask) = due(t)?.atZone(zone)?.toLocalDate()
        return buildJsonObject {
            put("total", mine.size)
            put("pending", mine.count { it.status == "pending" })
            put("in_progress", mine.count { it.status == "in_progress" })
            put("completed", mine.count { it.status == "completed" })
            put("overdue", open.count { due(it)?.isBefore(now) == true })
            put("due_today", open.count { day(it) == today && due(it)?.isBefore(now) == false })
            put("due_soon", open.count { day(it)?.let { d -> d.isAfter(today) && !d.isAfter(today.plusDays(7)) } == true })
        }
    }

    fun myGroup(id: Long, me: Account): Pair<Long, String> =
        groups[id]?.takeIf { it.first == me.id } ?: throw HttpError(404, "group_not_found", "分组不存在")

    fun groupJson(id: Long): JsonObject = buildJsonObject { put("id", id); put("name", groups.getValue(id).second) }
}

val StubServer.tasks: Tasks get() = area { Tasks(this) }

private fun Call.ids(key: String): LinkedHashSet<Long>? =
    (body[key] as? JsonArray)?.mapNotNullTo(LinkedHashSet()) { (it as? JsonPrimitive)?.longOrNull }

private fun Call.flag(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull

private fun Call.time(key: String): String? = str(key)?.let {
    runCatching { Instant.parse(it).toString() }.getOrElse { throw HttpError(422, "invalid_time", "时间格式不对") }
}

private fun Call.groupName(): String =
    str("name")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 30 } ?: throw HttpError(422, "invalid_name", "分组名需要 1–30 个字")

/** Assignees and watchers must be members of the task's conversation. */
private fun Call.members(conv: Conv?, key: String): LinkedHashSet<Long>? = ids(key)?.also { ids ->
    if (conv == null || ids.any { it !in conv.members }) throw HttpError(422, "not_member", "只能选择本群成员")
}

fun StubServer.installTasks() {
    // Literal paths first: /tasks/{id} would take them otherwise.
    handle("GET", "/tasks") {
        val scope = query("scope") ?: "all"
        val cid = query("conversation_id")?.toLongOrNull()
        if (cid != null) server.conversations.of(cid, me)
        val withDone = query("include_completed") == "true"
        val list = server.tasks.byId.values.reversed().filter { t ->
            server.tasks.sees(t, me.id) && (cid == null || t.conversationId == cid) && (withDone || !t.closed) &&
                when (scope) {
                    "assigned" -> me.id in t.assignees
                    "watching" -> me.id in t.watchers
                    "created" -> t.creatorId == me.id
                    else -> true
                }
        }
        JsonArray(list.take(query("limit")?.toIntOrNull() ?: 200).map { server.tasks.json(it, me.id) })
    }
    handle("GET", "/tasks/dashboard") { server.tasks.dashboard(me) }
    handle("GET", "/tasks/activities") {
        val list = server.tasks.activities.filter { n -> server.tasks.byId[n.taskId]?.let { server.tasks.sees(it, me.id) } == true }
        JsonArray(list.reversed().take(query("limit")?.toIntOrNull() ?: 80).map(server.tasks::noteJson))
    }
    handle("GET", "/tasks/groups") {
        JsonArray(server.tasks.groups.filterValues { it.first == me.id }.keys.map(server.tasks::groupJson))
    }
    handle("POST", "/tasks/groups") {
        val id = server.nextId()
        server.tasks.groups[id] = me.id to groupName()
        server.tasks.groupJson(id)
    }
    handle("PUT", "/tasks/groups/{id}") {
        val id = longParam("id").also { server.tasks.myGroup(it, me) }
        server.tasks.groups[id] = me.id to groupName()
        server.tasks.groupJson(id)
    }
    handle("DELETE", "/tasks/groups/{id}") {
        val id = longParam("id").also { server.tasks.myGroup(it, me) }
        server.tasks.groups.remove(id)
        server.tasks.placement.values.removeAll { it == id }
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/tasks") {
        val t = server.tasks
        val conv = server.conversations.of((body["conversation_id"] as? JsonPrimitive)?.longOrNull ?: 0, me)
        if (conv.type != "group") throw HttpError(422, "not_group", "任务只能建在群聊里")
        val title = str("title")?.trim().orEmpty()
        if (title.isEmpty() || title.length > 200) throw HttpError(422, "invalid_title", "任务标题需要 1–200 个字")
        val priority = str("priority") ?: "normal"
        if (priority !in PRIORITIES) throw HttpError(422, "invalid_priority", "优先级不对")
        val parent = (body["parent_id"] as? JsonPrimitive)?.longOrNull?.let { t.of(it, me) }
        if (parent != null && (parent.conversationId != conv.id || parent.parentId != null)) {
            throw HttpError(422, "invalid_parent", "子任务只能挂在本群的任务下")
        }
        val groupId = (body["group_id"] as? JsonPrimitive)?.longOrNull?.also { t.myGroup(it, me) }
        val task = StubTask(server.nextId(), conv.id, me.id, parent?.id, server.now())
        task.title = title
        task.description = str("description")?.trim().orEmpty()
        task.priority = priority
        task.dueAt = time("due_at")
        task.remindAt = task.dueAt?.let { time("remind_at") }
        task.assignees = members(conv, "assignee_ids") ?: LinkedHashSet()
        task.watchers = members(conv, "watcher_ids") ?: LinkedHashSet()
        t.byId[task.id] = task
        groupId?.let { t.placement[me.id to task.id] = it }
        t.note(t.activities, task, me, "created")
        if (flag("send_to_conversation") == true) {
            server.conversations.post(conv, me, "text", title, buildJsonObject {
                put("share_card", buildJsonObject {
                    put("type", "task")
                    put("task_id", "t" + task.id.toString().padStart(6, '0'))
                    put("title", title)
                })
            })
        }
        t.changed(task, "created")
        t.json(task, me.id)
    }
    handle("GET", "/tasks/{id}") { server.tasks.json(server.tasks.of(longParam("id"), me), me.id) }
    handle("PUT", "/tasks/{id}") {
        val t = server.tasks
        val task = t.editable(longParam("id"), me)
        val before = task.assignees.toSet()
        str("title")?.trim()?.let { if (it.isEmpty()) throw HttpError(422, "invalid_title", "任务标题不能为空"); task.title = it }
        str("description")?.let { task.description = it.trim() }
        str("priority")?.let { if (it !in PRIORITIES) throw HttpError(422, "invalid_priority", "优先级不对"); task.priority = it }
        members(t.conv(task), "assignee_ids")?.let { task.assignees = it }
        members(t.conv(task), "watcher_ids")?.let { task.watchers = it }
        val due = task.dueAt
        if (flag("clear_due_at") == true) task.dueAt = null
        time("due_at")?.let { task.dueAt = it }
        if (flag("clear_remind_at") == true || task.dueAt == null) task.remindAt = null
        time("remind_at")?.let { if (task.dueAt != null) task.remindAt = it }
        (before - task.assignees).forEach { t.note(t.activities, task, me, "assignee_removed", payload = buildJsonObject { put("user_id", it) }) }
        (task.assignees - before).forEach { t.note(t.activities, task, me, "assignee_added", payload = buildJsonObject { put("user_id", it) }) }
        if (task.dueAt != due) t.note(t.activities, task, me, "due_changed", payload = buildJsonObject { put("due_at", task.dueAt) })
        if (body.keys.any { it in setOf("title", "description", "priority", "watcher_ids") }) t.note(t.activities, task, me, "updated")
        flag("done")?.let { t.complete(task, me, it) }
        t.changed(task, "updated")
        t.json(task, me.id)
    }
    handle("DELETE", "/tasks/{id}") {
        val t = server.tasks
        val task = t.editable(longParam("id"), me)
        val gone = setOf(task.id) + t.byId.values.filter { it.parentId == task.id }.map { it.id }
        t.changed(task, "deleted")
        gone.forEach { t.byId.remove(it) }
        t.comments.removeAll { it.taskId in gone }
        t.activities.removeAll { it.taskId in gone }
        t.placement.keys.removeAll { it.second in gone }
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/tasks/{id}/complete") {
        val task = server.tasks.editable(longParam("id"), me)
        server.tasks.complete(task, me, flag("completed") ?: true)
        server.tasks.json(task, me.id)
    }
    handle("POST", "/tasks/{id}/group") {
        val task = server.tasks.of(longParam("id"), me)
        val groupId = (body["group_id"] as? JsonPrimitive)?.longOrNull
        if (groupId == null) server.tasks.placement.remove(me.id to task.id)
        else server.tasks.placement[me.id to task.id] = groupId.also { server.tasks.myGroup(it, me) }
        server.tasks.json(task, me.id)
    }
    handle("GET", "/tasks/{id}/activities") {
        val task = server.tasks.of(longParam("id"), me)
        JsonArray(server.tasks.activities.filter { it.taskId == task.id }.map(server.tasks::noteJson))
    }
    handle("GET", "/tasks/{id}/comments") {
        val task = server.tasks.of(longParam("id"), me)
        JsonArray(server.tasks.comments.filter { it.taskId == task.id }.map(server.tasks::noteJson))
    }
    handle("POST", "/tasks/{id}/comments") {
        val task = server.tasks.of(longParam("id"), me)
        val content = str("content")?.trim().orEmpty()
        if (content.isEmpty() || content.length > 2000) throw HttpError(422, "invalid_content", "评论需要 1–2000 个字")
        val comment = server.tasks.note(server.tasks.comments, task, me, "comment", content)
        server.tasks.changed(task, "commented")
        server.tasks.noteJson(comment)
    }
}

private val PRIORITIES = setOf("urgent", "high", "normal", "low")
