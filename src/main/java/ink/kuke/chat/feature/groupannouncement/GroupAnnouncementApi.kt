/*
 * Wraps the group announcement endpoints of one conversation, decoding each JSON response into
 * GroupAnnouncement values and reporting every result to AnnouncementHub so shared state stays
 * current. Reads (list, popups, get) hand their items to remember. Writes report after the request
 * returns, through changed, deleted or patchLocal. Every path is built from base, and the hub
 * listener is started when the class is constructed.
 */
package ink.kuke.chat.feature.groupannouncement

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** 群公告的全部接口。 */
class GroupAnnouncementApi(private val graph: AppGraph) {

    // Any screen that uses announcements also needs the realtime listener that keeps the hub
    // current; start is idempotent per graph.
    init { AnnouncementHub.start(graph) }

    private fun base(conversationId: Long) = "/conversations/$conversationId/announcements"

    private fun decode(element: JsonElement): GroupAnnouncement =
        kcJson.decodeFromJsonElement(GroupAnnouncement.serializer(), element)

    /**
     * A response that is not a JSON array, such as JSON null or an object, decodes as an empty
     * list instead of failing.
     */
    private fun decodeList(element: JsonElement): List<GroupAnnouncement> =
        kcJson.decodeFromJsonElement(
            ListSerializer(GroupAnnouncement.serializer()),
            element as? JsonArray ?: JsonArray(emptyList()),
        )

    /** GET — 公告列表。 */
    suspend fun list(conversationId: Long): List<GroupAnnouncement> {
        val items = decodeList(graph.api.get(base(conversationId)))
        AnnouncementHub.remember(items)
        return items
    }

    /** GET — 需要弹窗展示的公告。 */
    suspend fun popups(conversationId: Long): List<GroupAnnouncement> {
        val items = decodeList(graph.api.get("${base(conversationId)}/popups"))
        AnnouncementHub.remember(items)
        return items
    }

    /** GET — 单条详情。 */
    suspend fun get(conversationId: Long, id: Long): GroupAnnouncement {
        val item = decode(graph.api.get("${base(conversationId)}/$id"))
        AnnouncementHub.remember(listOf(item))
        return item
    }

    /** POST — 新建公告。 */
    suspend fun create(conversationId: Long, draft: AnnouncementDraft): GroupAnnouncement {
        val item = decode(graph.api.post(base(conversationId), draft.toJson()))
        AnnouncementHub.changed(item)
        return item
    }

    /** PATCH — 编辑公告。 */
    suspend fun update(conversationId: Long, id: Long, draft: AnnouncementDraft): GroupAnnouncement {
        val item = decode(graph.api.patch("${base(conversationId)}/$id", draft.toJson()))
        AnnouncementHub.changed(item)
        return item
    }

    /** DELETE — 删除公告。 */
    suspend fun delete(conversationId: Long, id: Long) {
        graph.api.delete("${base(conversationId)}/$id")
        AnnouncementHub.deleted(conversationId, id)
    }

    /** POST — 标记公告已读。 */
    suspend fun seen(conversationId: Long, id: Long) {
        graph.api.post("${base(conversationId)}/$id/seen")
        // The response of the seen request is not read, so only the cached announcement with this
        // id is patched locally to mySeen = true.
        AnnouncementHub.patchLocal(id) { it.copy(mySeen = true) }
    }

    /** POST — 确认公告。 */
    suspend fun confirm(conversationId: Long, id: Long): GroupAnnouncement {
        val item = decode(graph.api.post("${base(conversationId)}/$id/confirm"))
        // The hub receives a copy forced to seen and confirmed, while the caller gets the item
        // exactly as the server returned it.
        AnnouncementHub.changed(item.copy(mySeen = true, myConfirmed = true))
        return item
    }

    /** GET — 确认回执名单（按 status 筛选，分页）。 */
    suspend fun confirmations(
        conversationId: Long,
        id: Long,
        status: String,
        offset: Int,
        limit: Int = 50,
    ): ConfirmationPage {
        // With offset 100 and the default limit, the query ends in
        // status=<status>&limit=50&offset=100; status is placed into the URL as given.
        val element = graph.api.get("${base(conversationId)}/$id/confirmations?status=$status&limit=$limit&offset=$offset")
        return kcJson.decodeFromJsonElement(ConfirmationPage.serializer(), element)
    }
}
