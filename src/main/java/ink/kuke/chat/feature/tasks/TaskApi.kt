/*
 * Wraps the task REST endpoints on a shared Api client and decodes each JSON reply with kcJson
 * into task models. List replies go through asItems before they are decoded as lists. The
 * composite calls detail and membership make several requests one after another inside one suspend
 * call. In detail, the task is fetched first because its conversationId drives the subtask and
 * member lookups.
 */
package ink.kuke.chat.feature.tasks

import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.kcJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tasks REST: task list, dashboard, complete, groups, comments and activities. */
class TaskApi(private val api: Api) {
    /**
     * Decodes every element asItems returns as T, so a single item that fails to decode fails the
     * whole call.
     */
    private fun <T> list(el: JsonElement, ser: KSerializer<T>): List<T> =
        kcJson.decodeFromJsonElement(ListSerializer(ser), asItems(el))

    /** GET /tasks — general task list. */
    suspend fun tasks(scope: String, includeCompleted: Boolean, conversationId: Long? = null, limit: Int = 200): List<TaskItem> {
        // Optional filters are left out of the query entirely: scope "mine", includeCompleted
        // false, conversationId 7 gives /tasks?scope=mine&conversation_id=7&limit=200.
        val cid = conversationId?.let { "&conversation_id=$it" } ?: ""
        val ic = if (includeCompleted) "&include_completed=true" else ""
        return list(api.get("/tasks?scope=$scope$cid$ic&limit=$limit"), TaskItem.serializer())
    }

    /** GET /tasks/:id — re-fetch one task. */
    suspend fun task(id: Long): TaskItem =
        kcJson.decodeFromJsonElement(TaskItem.serializer(), api.get("/tasks/$id"))

    /** GET /tasks/activities — cross-task activity center. */
    suspend fun activities(limit: Int = 80): List<TaskActivity> =
        list(api.get("/tasks/activities?limit=$limit"), TaskActivity.serializer())

    /** GET /tasks/:id/activities. */
    suspend fun taskActivities(id: Long): List<TaskActivity> =
        list(api.get("/tasks/$id/activities"), TaskActivity.serializer())

    /** GET /tasks/:id/comments. */
    suspend fun comments(id: Long): List<TaskComment> =
        list(api.get("/tasks/$id/comments"), TaskComment.serializer())

    /** POST /tasks/:id/comments. */
    suspend fun addComment(id: Long, content: String) {
        api.post("/tasks/$id/comments", buildJsonObject { put("content", content) })
    }

    suspend fun dashboard(): TaskDashboard =
        kcJson.decodeFromJsonElement(TaskDashboard.serializer(), api.get("/tasks/dashboard"))

    suspend fun groups(): List<TaskGroupDef> = list(api.get("/tasks/groups"), TaskGroupDef.serializer())

    /**
     * The created group is decoded from the POST reply, so its id comes from the server.
     */
    suspend fun createGroup(name: String): TaskGroupDef =
        kcJson.decodeFromJsonElement(TaskGroupDef.serializer(), api.post("/tasks/groups", buildJsonObject { put("name", name) }))

    suspend fun renameGroup(id: Long, name: String): TaskGroupDef =
        kcJson.decodeFromJsonElement(TaskGroupDef.serializer(), api.put("/tasks/groups/$id", buildJsonObject { put("name", name) }))

    /**
     * Any reply body is discarded.
     */
    suspend fun deleteGroup(id: Long) { api.delete("/tasks/groups/$id") }

    /** POST /tasks/:id/complete. */
    suspend fun complete(id: Long, completed: Boolean): TaskItem =
        kcJson.decodeFromJsonElement(TaskItem.serializer(), api.post("/tasks/$id/complete", buildJsonObject { put("completed", completed) }))

    /** DELETE /tasks/:id. */
    suspend fun delete(id: Long) { api.delete("/tasks/$id") }

    /** PUT /tasks/:id. */
    suspend fun update(id: Long, body: JsonObject): TaskItem =
        kcJson.decodeFromJsonElement(TaskItem.serializer(), api.put("/tasks/$id", body))

    suspend fun moveToGroup(id: Long, groupId: Long?) {
        // A null groupId is sent as an explicit JSON null for group_id rather than leaving the key
        // out.
        api.post("/tasks/$id/group", buildJsonObject { put("group_id", groupId?.let { JsonPrimitive(it) } ?: JsonNull) })
    }

    /** POST /tasks. */
    suspend fun create(body: JsonObject): TaskItem =
        kcJson.decodeFromJsonElement(TaskItem.serializer(), api.post("/tasks", body))

    /** A task with its comments, activities, subtasks, its conversation's members and the task groups. */
    suspend fun detail(id: Long): TaskSnapshot {
        val task = task(id)
        // Subtasks are found by filtering every task of the same conversation, completed ones
        // included, by parentId. This covers only what the default limit of 200 returns.
        return TaskSnapshot(
            task, comments(id), taskActivities(id),
            tasks("all", true, task.conversationId).filter { it.parentId == id },
            members(task.conversationId), groups(),
        )
    }

    /** Who a task in [conversationId] can be given to: its members, the users its tasks already name, and the task groups. */
    suspend fun membership(conversationId: Long): TaskMembership {
        // Assignees and watchers from every task are merged, keeping the first user seen per id:
        // tasks naming users {1,2} and {2,3} give 1, 2, 3.
        val related = tasks("all", true, conversationId).flatMap { it.assignees + it.watchers }.distinctBy { it.id }
        return TaskMembership(members(conversationId), related, groups())
    }

    /** GET /conversations/:id/members — the member users, deduplicated by id. */
    suspend fun members(conversationId: Long): List<User> {
        // Rows that are not objects, or that lack an object "user" field, are dropped. Users that
        // fail to decode are skipped instead of failing the call.
        val rows = asItems(api.get("/conversations/$conversationId/members"))
        return rows.mapNotNull { (it as? JsonObject)?.get("user") as? JsonObject }
            .mapNotNull { runCatching { kcJson.decodeFromJsonElement(User.serializer(), it) }.getOrNull() }
            .distinctBy { it.id }
    }
}

/**
 * Holds the member, related-user and group lists that membership gathers.
 */
class TaskMembership(val members: List<User>, val related: List<User>, val groupOptions: List<TaskGroupDef>)
