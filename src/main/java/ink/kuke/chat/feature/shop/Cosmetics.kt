/*
 * Picks which cosmetics JSON to show for a user and turns its frame and bubble slots into parsed
 * skins. Per-user entries pushed over the socket come first, then the signed-in user's own
 * cosmetics, then whatever the caller passes in. Parsed results are cached by JSON content, so the
 * same style is parsed only once. bindMe has to run before own-skin checks can match, because myId
 * starts at 0. clear empties the map and both caches and unbinds the user.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.kcJson

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 全局“用户 id → 当前装扮”映射 + 样式缓存。
 *
 * - 按 id 取最新装扮（cosmetics.updated 覆盖）
 * - 我自己没被广播覆盖时，用 /auth/me 拉到的为准
 * - 解析结果按 style / 槽对象缓存（同款只解析一遍）
 */
object Cosmetics {
    /**
     * A Compose snapshot map, so composables that read it recompose when an update lands; an entry
     * here beats both own and payload cosmetics.
     */
    private val live = mutableStateMapOf<Long, JsonObject>()
    var myId by mutableStateOf(0L)
        private set
    private var mine by mutableStateOf<JsonObject?>(null)

    // JsonElement(== 比内容)→ 解析结果；解析出错也缓存 null，避免反复重试
    private val frames = HashMap<JsonElement, AvatarFrame?>()
    private val bubbles = HashMap<JsonElement, BubbleSkin?>()

    fun bindMe(user: User?) {
        myId = user?.id ?: 0L
        mine = user?.cosmetics
    }

    fun clear() {
        live.clear()
        frames.clear()
        bubbles.clear()
        bindMe(null)
    }

    /** 解析出“要展示的装扮”：live 优先 → 我自己（/auth/me）→ 消息自带。 */
    fun of(userId: Long?, payload: JsonObject?): JsonObject? {
        if (userId != null) {
            live[userId]?.let { return it }
            // An id of 0 counts as no user, so an unbound myId of 0 never matches it.
            if (userId != 0L && userId == myId) mine?.let { return it }
        }
        return payload
    }

    private fun styleOf(cos: JsonObject?, slot: String): JsonElement? =
        (cos?.get(slot) as? JsonObject)?.get("style")

    fun frame(cos: JsonObject?): AvatarFrame? {
        val s = styleOf(cos, "frame") ?: return null
        return cached(frames, s) { parseAvatarFrame(it) }
    }

    fun bubble(cos: JsonObject?): BubbleSkin? {
        val slot = cos?.get("bubble") as? JsonObject ?: return null
        // A bubble slot with no style returns null without touching the cache.
        if (slot["style"] == null) return null
        // 以整个槽对象作缓存键：字体取自槽而非 style，换字体即换键
        return cached(bubbles, slot) {
            parseBubbleSkin(slot["style"])?.withFont(readSkinFont(slot["font"]))
        }
    }

    private fun <T> cached(map: HashMap<JsonElement, T?>, key: JsonElement, parse: (JsonElement) -> T): T? {
        if (key in map) return map[key]
        // Past 96 entries the whole cache is wiped rather than trimmed: the 98th distinct key
        // clears the map and is then stored alone.
        if (map.size > 96) map.clear()
        // A parse failure is stored as null, so a bad style stays null until clear.
        val r = runCatching { parse(key) }.getOrNull()
        map[key] = r
        return r
    }

    /** WS 收到 cosmetics.updated：更新该用户映射（我自己也同步）。 */
    suspend fun onUpdated(graph: AppGraph, data: JsonObject) {
        val userId = (data["user_id"] as? JsonPrimitive)?.longOrNull ?: return
        // A missing cosmetics field becomes an empty object, so of() returns it and frame/bubble
        // yield null, hiding older payload cosmetics.
        val cos = data["cosmetics"] as? JsonObject ?: JsonObject(emptyMap())
        live[userId] = cos
        val me = graph.session.session.value?.user
        if (me != null && me.id == userId) {
            mine = cos
            // mine is already updated, so a failed session write only loses the stored copy.
            runCatching { graph.session.updateUser(me.copy(cosmetics = cos)) }
        }
    }

    /** 拉 /auth/me 取我自己的最新装扮（覆盖 live 缓存）。 */
    suspend fun refreshMe(graph: AppGraph) {
        val u = runCatching {
            kcJson.decodeFromJsonElement(User.serializer(), graph.api.get("/auth/me"))
        }.getOrNull() ?: return
        val meId = graph.session.session.value?.user?.id
        // 仅当仍是当前账号时才写回
        if (meId == null || meId != u.id) return
        // Dropping the live entry lets of() fall back to the freshly fetched mine.
        live.remove(u.id)
        mine = u.cosmetics
        runCatching { graph.session.updateUser(u) }
    }
}
