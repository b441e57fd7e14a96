// Stand-in for the KukeChat API host: favourite stickers (/stickers/favorites...), each a copy of an
// uploaded image kept in the user's own order.
package ink.kuke.chat.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class StubSticker(val assetId: Long, val name: String, val contentType: String) {
    val url: String get() = "/stickers/files/$name"
    fun json(): JsonObject = buildJsonObject { put("asset_id", assetId); put("url", url); put("content_type", contentType) }
}

class Stickers {
    /** Each user's favourites, in their order. */
    val byUser = HashMap<Long, MutableList<StubSticker>>()
    /** The stickers' own copies of the images: content type and bytes. */
    val files = HashMap<String, Pair<String, ByteArray>>()

    fun of(user: Account) = byUser.getOrPut(user.id) { ArrayList() }

    companion object {
        const val MAX = 300
    }
}

val StubServer.stickers: Stickers get() = area { Stickers() }

fun StubServer.installStickers() {
    fun Call.list() = buildJsonObject { put("items", JsonArray(server.stickers.of(me).map { it.json() })) }
    fun Call.ids() = (body["asset_ids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.longOrNull }

    handle("GET", "/stickers/favorites") { list() }
    handle("POST", "/stickers/favorites") {
        val mine = server.stickers.of(me)
        if (mine.size >= Stickers.MAX) throw HttpError(409, "sticker_limit", "最多收藏 ${Stickers.MAX} 个表情")
        val source = str("source_url").orEmpty().substringAfterLast('/')
        val media = server.conversations.media[source] ?: server.stickers.files[source]
            ?: throw HttpError(422, "invalid_source", "这张图不能收藏")
        if (!media.first.startsWith("image/")) throw HttpError(422, "invalid_source", "只能收藏图片")
        if (mine.any { server.stickers.files[it.name]?.second?.contentEquals(media.second) == true }) {
            throw HttpError(409, "sticker_exists", "这个表情已经收藏过了")
        }
        val id = server.nextId()
        val sticker = StubSticker(id, "$id.${source.substringAfterLast('.')}", media.first)
        server.stickers.files[sticker.name] = media
        mine.add(0, sticker)
        sticker.json()
    }
    handle("DELETE", "/stickers/favorites/{id}") {
        val id = longParam("id")
        if (!server.stickers.of(me).removeAll { it.assetId == id }) throw HttpError(404, "sticker_not_found", "表情不存在")
        buildJsonObject { put("removed", 1) }
    }
    handle("POST", "/stickers/favorites/batch-delete") {
        val ids = ids().toSet()
        if (ids.isEmpty()) throw HttpError(422, "no_stickers", "先选要删除的表情")
        val mine = server.stickers.of(me)
        val before = mine.size
        mine.removeAll { it.assetId in ids }
        buildJsonObject { put("removed", before - mine.size) }
    }
    handle("PUT", "/stickers/favorites/order") {
        val mine = server.stickers.of(me)
        val ids = ids()
        // The order must name every favourite exactly once, or it was made from a stale list.
        if (ids.size != mine.size || ids.toSet() != mine.map { it.assetId }.toSet()) {
            throw HttpError(409, "sticker_order_mismatch", "表情列表已经变了，请刷新后再排")
        }
        val byId = mine.associateBy { it.assetId }
        mine.clear()
        ids.mapTo(mine) { byId.getValue(it) }
        list()
    }
    handle("GET", "/stickers/files/{name}") {
        val (mime, bytes) = server.stickers.files[param("name")] ?: throw HttpError(404, "not_found", "文件不存在")
        MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
    }
}
