// Stand-in for the KukeChat API host: feed (posts, comments, likes, topics, CCW creators, uploads of
// post images). There is no moderator here: what is published is approved at once.
package ink.kuke.chat.stub

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * Keeps posts, comments, likes, topics and uploaded images in memory and serves them through the
 * handlers that installFeed registers on the stub server. Each handler checks visibility through
 * of or own, changes the shared maps, and then pushes an event with the post's id to every
 * account, whatever the post's visibility. Ids and times come from the server's nextId and now, so
 * the order in which posts are created also sets their order in pages.
 */
class StubPost(val id: Long, val authorId: Long, val repostOfId: Long?, val createdAt: String) {
    var content = ""
    var visibility = "public"
    var imageUrls: List<String> = emptyList()
    var topics: List<String> = emptyList()
    var pinnedAt: String? = null
    /** Likers in the order they liked, with the like's id and time. */
    val likes = LinkedHashMap<Long, Pair<Long, String>>()
    val comments = ArrayList<StubComment>()
}

class StubComment(val id: Long, val postId: Long, val authorId: Long, val parentId: Long?, val content: String, val createdAt: String) {
    val likes = LinkedHashSet<Long>()
}

class Feed(private val server: StubServer) {
    val posts = LinkedHashMap<Long, StubPost>()
    /** Topics by lower-cased name: their id and first spelling. */
    val topics = LinkedHashMap<String, Pair<Long, String>>()
    /** Uploaded files by name: MIME type and bytes. */
    val files = HashMap<String, Pair<String, ByteArray>>()

    fun canView(p: StubPost, viewer: Long): Boolean = p.authorId == viewer || p.visibility == "public" ||
        (p.visibility == "friends" && viewer in server.friendsOf(p.authorId))

    fun of(id: Long, viewer: Long): StubPost {
        val p = posts[id] ?: throw HttpError(404, "post_not_found", "动态不存在或已删除")
        if (!canView(p, viewer)) throw HttpError(403, "post_forbidden", "你没有权限查看这条动态")
        return p
    }

    fun own(id: Long, me: Long): StubPost = of(id, me).also {
        if (it.authorId != me) throw HttpError(403, "not_author", "只能操作自己的动态")
    }

    /** Publishes a post as [author] and tells everyone who may see it. */
    fun publish(author: Account, content: String, visibility: String = "public", images: List<String> = emptyList(),
                topicNames: List<String> = emptyList(), repostOf: Long? = null): StubPost {
        val original = repostOf?.let { of(it, author.id) }
        if (original == null && content.isBlank() && images.isEmpty()) throw HttpError(422, "empty_post", "写点什么或选一张图片")
        val p = StubPost(server.nextId(), author.id, original?.let { it.repostOfId ?: it.id }, server.now())
        edit(p, content, visibility, images, topicNames)
        posts[p.id] = p
        broadcast(p, "post.created")
        return p
    }

    /** Deletes [p] and tells everyone. */
    fun remove(p: StubPost) {
        broadcast(p, "post.deleted")
        posts.remove(p.id)
    }

    fun edit(p: StubPost, content: String, visibility: String, images: List<String>, topicNames: List<String>) {
        if (content.length > 2000) throw HttpError(422, "content_too_long", "正文最多 2000 字")
        if (images.size > 9) throw HttpError(422, "too_many_images", "最多 9 张图片")
        if (visibility !in setOf("public", "friends", "private")) throw HttpError(422, "bad_visibility", "可见范围不对")
        p.content = content; p.visibility = visibility; p.imageUrls = images
        p.topics = topicNames.take(10).map { name -> topics.getOrPut(name.lowercase()) { server.nextId() to name }.second }
    }

    fun postCount(topic: String): Int =
        posts.values.count { it.visibility == "public" && it.topics.any { t -> t.equals(topic, ignoreCase = true) } }

    fun topicJson(name: String): JsonObject = buildJsonObject {
        put("id", topics[name.lowercase()]?.first ?: 0L)
        put("name", name)
        put("post_count", postCount(name))
        put("moderation_status", "approved")
    }

    fun user(id: Long): JsonElement = server.accounts.byId[id]?.json() ?: JsonNull

    fun json(p: StubPost, viewer: Long): JsonObject = buildJsonObject {
        put("id", p.id)
        put("author_id", p.authorId)
        put("author", user(p.authorId))
        put("content", p.content)
        put("visibility", p.visibility)
        put("moderation_status", "approved")
        put("image_urls", JsonArray(p.imageUrls.map(::JsonPrimitive)))
        put("repost_of_id", p.repostOfId)
        posts[p.repostOfId]?.takeIf { canView(it, viewer) }?.let { o ->
            put("repost_of", buildJsonObject {
                put("id", o.id); put("author_id", o.authorId); put("author", user(o.authorId))
                put("content", o.content); put("image_urls", JsonArray(o.imageUrls.map(::JsonPrimitive)))
                put("created_at", o.createdAt)
            })
        }
        put("pinned_at", p.pinnedAt)
        put("topics", JsonArray(p.topics.map(::topicJson)))
        put("created_at", p.createdAt)
        put("like_count", p.likes.size)
        put("comment_count", p.comments.size)
        put("liked_by_me", viewer in p.likes)
        put("recent_likes", JsonArray(p.likes.keys.reversed().take(5).map(::user)))
    }

    fun commentJson(c: StubComment, viewer: Long): JsonObject = buildJsonObject {
        put("id", c.id)
        put("post_id", c.postId)
        put("author_id", c.authorId)
        put("author", user(c.authorId))
        put("parent_id", c.parentId)
        c.parentId?.let { pid -> posts[c.postId]?.comments?.firstOrNull { it.id == pid } }?.let { put("parent_author", user(it.authorId)) }
        put("content", c.content)
        put("moderation_status", "approved")
        put("created_at", c.createdAt)
        put("like_count", c.likes.size)
        put("liked_by_me", viewer in c.likes)
    }

    /** Sends [type] with the post's id to every user; the app fetches what it may see. */
    fun broadcast(p: StubPost, type: String, extra: JsonObject? = null) {
        val data = buildJsonObject { put("post_id", p.id); put("author_id", p.authorId); extra?.forEach { (k, v) -> put(k, v) } }
        server.accounts.byId.keys.forEach { server.push(it, type, data) }
    }

    /** Orders [list] for [sort] ("latest" or "hot"; pinned first when [pins]) and cuts the page after [beforeId]. */
    fun page(list: List<StubPost>, sort: String?, beforeId: Long?, limit: Int, pins: Boolean = false): List<StubPost> {
        val hot = compareByDescending<StubPost> { if (sort == "hot") it.likes.size * 2 + it.comments.size * 3 else 0 }
        val order = if (pins) compareByDescending<StubPost> { it.pinnedAt ?: "" }.then(hot) else hot
        val sorted = list.sortedWith(order.thenByDescending { it.id })
        val from = beforeId?.let { id -> sorted.indexOfFirst { it.id == id } + 1 } ?: 0
        return sorted.drop(from).take(limit.coerceIn(1, 100))
    }

    /** Stores an uploaded image from the multipart part "file" and answers its address. */
    fun upload(call: Call): JsonObject {
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) throw HttpError(422, "no_file", "没有收到文件")
        var file: Pair<String, ByteArray>? = null
        MultipartReader(call.request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if ("name=\"file\"" in disposition) file = (part.headers["Content-Type"] ?: "") to part.body.readByteArray()
            }
        }
        val (mime, bytes) = file ?: throw HttpError(422, "no_file", "没有收到文件")
        if (!mime.startsWith("image/") || bytes.isEmpty()) throw HttpError(415, "not_image", "只能上传图片")
        if (bytes.size > 10 shl 20) throw HttpError(413, "file_too_large", "图片不能超过 10MB")
        val name = UUID.randomUUID().toString().replace("-", "") + "." + mime.substringAfter('/').replace("jpeg", "jpg")
        files[name] = mime to bytes
        return buildJsonObject { put("url", "/uploads/files/$name") }
    }
}

val StubServer.feed: Feed get() = area { Feed(this) }

/** Friends of [userId]: the social area's friendships (Social.kt). */
fun StubServer.friendsOf(userId: Long): Set<Long> = social.mine(userId).mapTo(HashSet()) { it.other(userId) }

/** Gives [account] a CCW identity, as a test's own call: the CCW service itself is outside. */
fun Account.ccw(name: String, followers: Int) {
    fields["ccw_student_oid"] = JsonPrimitive(UUID.randomUUID().toString().replace("-", "").take(24))
    fields["ccw_name"] = JsonPrimitive(name)
    fields["ccw_follower_count"] = JsonPrimitive(followers)
}

/** CCW creators who have joined the hall: bound to CCW and over 1,000 followers, most followed first. */
fun StubServer.creators(): List<Account> = accounts.byId.values
    .filter { it.fields["ccw_student_oid"] != null && (it.fields["ccw_follower_count"]?.jsonPrimitive?.intOrNull ?: 0) > 1000 }
    .sortedByDescending { it.fields["ccw_follower_count"]?.jsonPrimitive?.intOrNull ?: 0 }

private fun Call.strings(key: String): List<String> =
    (body[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

fun StubServer.installFeed() {
    handle("GET", "/posts/feed") {
        val friends = server.friendsOf(me.id)
        val topic = query("topic")
        val found = server.feed.posts.values.filter { p ->
            server.feed.canView(p, me.id) && when (query("scope")) {
                "square" -> p.visibility == "public"
                "mine" -> p.authorId == me.id
                else -> p.authorId == me.id || p.authorId in friends
            } && (topic.isNullOrBlank() || p.topics.any { it.equals(topic, ignoreCase = true) })
        }
        val page = server.feed.page(found, query("sort"), query("before_id")?.toLongOrNull(),
            query("limit")?.toIntOrNull() ?: 20, pins = query("scope") == "mine")
        JsonArray(page.map { server.feed.json(it, me.id) })
    }
    handle("GET", "/posts/users/{id}") {
        val mine = server.feed.posts.values.filter { it.authorId == longParam("id") && server.feed.canView(it, me.id) }
        val page = server.feed.page(mine, "latest", query("before_id")?.toLongOrNull(), query("limit")?.toIntOrNull() ?: 20, pins = true)
        JsonArray(page.map { server.feed.json(it, me.id) })
    }
    handle("GET", "/posts/users/{id}/stats") {
        val mine = server.feed.posts.values.filter { it.authorId == longParam("id") && server.feed.canView(it, me.id) }
        buildJsonObject {
            put("post_count", mine.size)
            put("like_count", mine.sumOf { it.likes.size })
            put("comment_count", mine.sumOf { it.comments.size })
        }
    }
    handle("GET", "/posts/topics/trending") {
        val names = server.feed.topics.values.map { it.second }.filter { server.feed.postCount(it) > 0 }
            .sortedByDescending { server.feed.postCount(it) }
        JsonArray(names.take(query("limit")?.toIntOrNull() ?: 8).map(server.feed::topicJson))
    }
    handle("GET", "/posts/topics/search") {
        val q = query("q").orEmpty().trim()
        val names = server.feed.topics.values.map { it.second }.filter { it.contains(q, ignoreCase = true) }
            .sortedWith(compareByDescending<String> { it.equals(q, ignoreCase = true) }.thenByDescending { server.feed.postCount(it) })
        JsonArray(names.take(query("limit")?.toIntOrNull() ?: 8).map(server.feed::topicJson))
    }
    handle("POST", "/posts") {
        val repostOf = (body["repost_of_id"] as? JsonPrimitive)?.longOrNull
        val images = if (repostOf != null) emptyList() else strings("image_urls")
        val p = server.feed.publish(me, str("content").orEmpty().trim(), str("visibility") ?: "public", images, strings("topic_names"), repostOf)
        server.feed.json(p, me.id)
    }
    handle("GET", "/posts/{id}") { server.feed.json(server.feed.of(longParam("id"), me.id), me.id) }
    handle("PATCH", "/posts/{id}") {
        val p = server.feed.own(longParam("id"), me.id)
        val content = str("content")?.trim() ?: p.content
        val images = if (body.containsKey("image_urls")) strings("image_urls") else p.imageUrls
        if (p.repostOfId == null && content.isBlank() && images.isEmpty()) throw HttpError(422, "empty_post", "写点什么或选一张图片")
        server.feed.edit(p, content, str("visibility") ?: p.visibility, images,
            if (body.containsKey("topic_names")) strings("topic_names") else p.topics)
        server.feed.broadcast(p, "post.updated")
        server.feed.json(p, me.id)
    }
    handle("DELETE", "/posts/{id}") {
        server.feed.remove(server.feed.own(longParam("id"), me.id))
        buildJsonObject { put("ok", true) }
    }
    for (method in listOf("POST", "DELETE")) handle(method, "/posts/{id}/pin") {
        val p = server.feed.own(longParam("id"), me.id)
        p.pinnedAt = if (method == "POST") server.now() else null
        server.feed.broadcast(p, "post.updated")
        server.feed.json(p, me.id)
    }
    handle("POST", "/posts/{id}/like") {
        val p = server.feed.of(longParam("id"), me.id)
        if (p.likes.remove(me.id) == null) p.likes[me.id] = server.nextId() to server.now()
        server.feed.broadcast(p, "post.like.updated")
        buildJsonObject { put("liked", me.id in p.likes); put("like_count", p.likes.size) }
    }
    handle("GET", "/posts/{id}/likes") {
        val p = server.feed.of(longParam("id"), me.id)
        val likes = p.likes.entries.reversed().take(query("limit")?.toIntOrNull() ?: 100)
        JsonArray(likes.map { (user, like) ->
            buildJsonObject {
                put("id", like.first); put("user_id", user); put("user", server.feed.user(user)); put("created_at", like.second)
            }
        })
    }
    handle("GET", "/posts/{id}/comments") {
        val p = server.feed.of(longParam("id"), me.id)
        JsonArray(p.comments.map { server.feed.commentJson(it, me.id) })
    }
    handle("POST", "/posts/{id}/comments") {
        val p = server.feed.of(longParam("id"), me.id)
        val content = str("content").orEmpty().trim()
        if (content.isEmpty()) throw HttpError(422, "empty_comment", "评论不能为空")
        if (content.length > 500) throw HttpError(422, "comment_too_long", "评论最多 500 字")
        val parent = (body["parent_id"] as? JsonPrimitive)?.longOrNull
        if (parent != null && p.comments.none { it.id == parent }) throw HttpError(404, "comment_not_found", "回复的评论不存在")
        val c = StubComment(server.nextId(), p.id, me.id, parent, content, server.now())
        p.comments += c
        server.feed.broadcast(p, "post.comment.created", buildJsonObject { put("comment_id", c.id) })
        server.feed.commentJson(c, me.id)
    }
    handle("DELETE", "/posts/{id}/comments/{cid}") {
        val p = server.feed.of(longParam("id"), me.id)
        val c = p.comments.firstOrNull { it.id == longParam("cid") } ?: throw HttpError(404, "comment_not_found", "评论不存在")
        if (c.authorId != me.id && p.authorId != me.id) throw HttpError(403, "not_author", "只能删除自己的评论")
        p.comments.remove(c)
        server.feed.broadcast(p, "post.comment.deleted", buildJsonObject { put("comment_id", c.id) })
        buildJsonObject { put("ok", true) }
    }
    handle("POST", "/posts/{id}/comments/{cid}/like") {
        val p = server.feed.of(longParam("id"), me.id)
        val c = p.comments.firstOrNull { it.id == longParam("cid") } ?: throw HttpError(404, "comment_not_found", "评论不存在")
        if (!c.likes.remove(me.id)) c.likes += me.id
        server.feed.broadcast(p, "post.comment.like.updated", buildJsonObject { put("comment_id", c.id) })
        buildJsonObject { put("liked", me.id in c.likes); put("like_count", c.likes.size) }
    }
    handle("GET", "/users/ccw-creators") {
        me
        val all = server.creators()
        val offset = query("offset")?.toIntOrNull() ?: 0
        val items = all.drop(offset).take(query("limit")?.toIntOrNull() ?: 30)
        buildJsonObject {
            put("items", JsonArray(items.map { it.json() }))
            put("total", all.size)
            put("has_more", offset + items.size < all.size)
        }
    }
    handle("POST", "/uploads/post-image") { me; server.feed.upload(this) }
    handle("GET", "/uploads/files/{name}") {
        val (mime, bytes) = server.feed.files[param("name")] ?: throw HttpError(404, "not_found", "文件不存在")
        MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
    }
}
