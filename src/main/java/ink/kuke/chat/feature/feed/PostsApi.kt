/*
 * Wraps the feed, comment, topic, friend, creator and upload endpoints on top of the shared Api
 * client. Each suspend method builds a path, and for writes a JSON body, sends it, and decodes the
 * reply with kcJson. List calls pass the reply through asItems, so a bare array or an object
 * holding "items" both work, and they drop any element that fails to decode instead of failing the
 * whole list. Single-object calls decode strictly, so a malformed reply throws to the caller.
 */
package ink.kuke.chat.feature.feed

import android.content.Context
import android.net.Uri
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.kcJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder

/** Client for the moments (动态) endpoints. */
class PostsApi(private val api: Api) {

    /**
     * Builds the query by hand, and only topic is URL-encoded; scope and sort go in as given.
     * Example: scope="all", beforeId=null, limit=20, topic="cat video", sort="new" gives
     * "?scope=all&limit=20&topic=cat+video&sort=new". Passing the smallest id already loaded as
     * beforeId fetches the next older page.
     */
    suspend fun feed(scope: String, topic: String?, sort: String, beforeId: Long?, limit: Int = POST_PAGE_SIZE): List<Post> {
        val q = buildString {
            append("?scope=").append(scope)
            if (beforeId != null) append("&before_id=").append(beforeId)
            append("&limit=").append(limit)
            // A null or blank topic leaves the parameter out entirely rather than sending an empty
            // filter.
            if (!topic.isNullOrBlank()) append("&topic=").append(topic.enc())
            append("&sort=").append(sort)
        }
        // runCatching around each element means one bad post is skipped, so the page can return
        // fewer than limit items.
        return asItems(api.get("/posts/feed$q")).mapNotNull { runCatching { kcJson.decodeFromJsonElement(Post.serializer(), it) }.getOrNull() }
    }

    suspend fun post(id: Long): Post =
        kcJson.decodeFromJsonElement(Post.serializer(), api.get("/posts/$id"))

    suspend fun toggleLike(id: Long): LikeResult {
        // A reply that is not an object, or lacks the fields, yields liked=false and count=0
        // rather than an error.
        val obj = api.post("/posts/$id/like") as? JsonObject
        return LikeResult(
            liked = obj?.get("liked")?.jsonPrimitive?.booleanOrNull == true,
            count = obj?.get("like_count")?.jsonPrimitive?.intOrNull ?: 0
        )
    }

    suspend fun delete(id: Long) { api.delete("/posts/$id") }
    suspend fun pin(id: Long, pinned: Boolean): Post {
        // The same path toggles pinning: POST pins and DELETE unpins, and either way the reply is
        // decoded as the updated post.
        val raw = if (pinned) api.post("/posts/$id/pin") else api.delete("/posts/$id/pin")
        return kcJson.decodeFromJsonElement(Post.serializer(), raw)
    }

    suspend fun trending(limit: Int = 8): List<PostTopic> =
        asItems(api.get("/posts/topics/trending?limit=$limit"))
            .mapNotNull { runCatching { kcJson.decodeFromJsonElement(PostTopic.serializer(), it) }.getOrNull() }

    suspend fun searchTopics(query: String, limit: Int = 8): List<PostTopic> =
        asItems(api.get("/posts/topics/search?q=${query.enc()}&limit=$limit"))
            .mapNotNull { runCatching { kcJson.decodeFromJsonElement(PostTopic.serializer(), it) }.getOrNull() }

    suspend fun comments(postId: Long): List<PostComment> =
        asItems(api.get("/posts/$postId/comments")).mapNotNull { runCatching { kcJson.decodeFromJsonElement(PostComment.serializer(), it) }.getOrNull() }

    suspend fun createComment(postId: Long, content: String, parentId: Long?, mentionIds: List<Long>): PostComment =
        kcJson.decodeFromJsonElement(
            PostComment.serializer(),
            api.post("/posts/$postId/comments", buildJsonObject {
                put("content", content)
                // Omitting parent_id makes a top-level comment; setting it makes a reply to that
                // comment.
                if (parentId != null) put("parent_id", parentId)
                // The mention array is always sent, empty when nobody is mentioned.
                put("mention_user_ids", buildJsonArray { mentionIds.forEach { add(JsonPrimitive(it)) } })
            })
        )

    suspend fun deleteComment(postId: Long, commentId: Long) { api.delete("/posts/$postId/comments/$commentId") }

    suspend fun toggleCommentLike(postId: Long, commentId: Long): LikeResult {
        val obj = api.post("/posts/$postId/comments/$commentId/like") as? JsonObject
        return LikeResult(
            liked = obj?.get("liked")?.jsonPrimitive?.booleanOrNull == true,
            count = obj?.get("like_count")?.jsonPrimitive?.intOrNull ?: 0
        )
    }

    /**
     * Posts a new entry; the three lists are always sent as arrays, even when empty.
     */
    suspend fun create(
        content: String,
        visibility: String,
        imageUrls: List<String>,
        mentionIds: List<Long>,
        topicNames: List<String>
    ): Post {
        val raw = api.post("/posts", buildJsonObject {
            put("content", content)
            put("visibility", visibility)
            put("image_urls", buildJsonArray { imageUrls.forEach { add(JsonPrimitive(it)) } })
            put("mention_user_ids", buildJsonArray { mentionIds.forEach { add(JsonPrimitive(it)) } })
            put("topic_names", buildJsonArray { topicNames.forEach { add(JsonPrimitive(it)) } })
        })
        return kcJson.decodeFromJsonElement(Post.serializer(), raw)
    }

    suspend fun update(
        id: Long,
        content: String,
        visibility: String,
        imageUrls: List<String>,
        mentionIds: List<Long>,
        topicNames: List<String>
    ): Post {
        // Sends the same full set of fields as create, via PATCH, so every field is replaced with
        // the values passed here.
        val raw = api.patch("/posts/$id", buildJsonObject {
            put("content", content)
            put("visibility", visibility)
            put("image_urls", buildJsonArray { imageUrls.forEach { add(JsonPrimitive(it)) } })
            put("mention_user_ids", buildJsonArray { mentionIds.forEach { add(JsonPrimitive(it)) } })
            put("topic_names", buildJsonArray { topicNames.forEach { add(JsonPrimitive(it)) } })
        })
        return kcJson.decodeFromJsonElement(Post.serializer(), raw)
    }

    suspend fun repost(
        id: Long,
        content: String?,
        visibility: String,
        mentionIds: List<Long>,
        topicNames: List<String>
    ): Post {
        // A repost goes to the same endpoint as create, marked by repost_of_id and carrying no
        // images.
        val raw = api.post("/posts", buildJsonObject {
            // A null content is written as JSON null, so a repost can have no text of its own.
            put("content", content)
            put("visibility", visibility)
            put("image_urls", buildJsonArray { })
            put("repost_of_id", id)
            put("mention_user_ids", buildJsonArray { mentionIds.forEach { add(JsonPrimitive(it)) } })
            put("topic_names", buildJsonArray { topicNames.forEach { add(JsonPrimitive(it)) } })
        })
        return kcJson.decodeFromJsonElement(Post.serializer(), raw)
    }

    suspend fun likes(id: Long, limit: Int = 100): List<PostLike> =
        asItems(api.get("/posts/$id/likes?limit=$limit")).mapNotNull { runCatching { kcJson.decodeFromJsonElement(PostLike.serializer(), it) }.getOrNull() }

    /**
     * Each friend entry wraps the user under "friend" or "user", with "friend" tried first;
     * entries with neither, or that are not objects, are dropped.
     */
    suspend fun friends(): List<User> =
        asItems(api.get("/friends")).mapNotNull { el -> (el as? JsonObject)?.let { (it["friend"] ?: it["user"]) } }
            .mapNotNull { runCatching { kcJson.decodeFromJsonElement(User.serializer(), it) }.getOrNull() }

    suspend fun creators(limit: Int, offset: Int): CreatorPage {
        // The page items come from asItems while total and has_more are read from the same object;
        // if the reply is a bare array, total falls back to 0 and hasMore to false.
        val raw = api.get("/users/ccw-creators?limit=$limit&offset=$offset")
        val obj = raw as? JsonObject
        return CreatorPage(
            items = asItems(raw).mapNotNull { runCatching { kcJson.decodeFromJsonElement(CcwCreator.serializer(), it) }.getOrNull() },
            total = obj?.get("total")?.jsonPrimitive?.intOrNull ?: 0,
            hasMore = obj?.get("has_more")?.jsonPrimitive?.booleanOrNull == true
        )
    }

    suspend fun uploadImage(context: Context, uri: Uri, path: String = "/uploads/post-image"): String {
        // compressImage supplies the bytes, MIME type and extension; the extension sets the
        // multipart file name, e.g. "image.jpg".
        val (bytes, mime, ext) = compressImage(context, uri)
        val part = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "image.$ext", bytes.toRequestBody(mime.toMediaType())).build()
        // A reply without a string "url" raises an IllegalStateException, so callers never get an
        // empty address.
        return (api.upload(path, part) as? JsonObject)?.get("url")?.jsonPrimitive?.contentOrNull
            ?: error("上传没有返回地址")
    }
}

/** The list in a response: the array itself, or an object's "items" array; anything else is empty. */
fun asItems(el: JsonElement): List<JsonElement> = when (el) {
    is JsonArray -> el
    is JsonObject -> el["items"] as? JsonArray ?: emptyList()
    else -> emptyList()
}

/** [asItems] as an extension. */
@JvmName("asItemsOf")
fun JsonElement.asItems(): List<JsonElement> = asItems(this)

/** URL-encodes a query value. */
private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")
