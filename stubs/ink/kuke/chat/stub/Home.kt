// Stand-in for the KukeChat API host: home (the discovery page, GET /home): the community's
// numbers, a batch of popular groups picked by the caller's seed, and the CCW creators strip.
package ink.kuke.chat.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Groups one home batch shows; "换一批" asks for another batch with a new seed. */
const val HOME_BATCH = 8

fun StubServer.installHome() {
    handle("GET", "/home") {
        val weekAgo = Instant.now().minus(7, ChronoUnit.DAYS).toString()
        val convs = server.conversations.byId.values
        fun Conv.joinMode() = (fields["join_mode"] as? JsonPrimitive)?.contentOrNull ?: "approval"
        fun Conv.recent() = messages.count { it.createdAt >= weekAgo }
        val groups = convs.filter { it.type == "group" }
        val listed = groups.filter { it.joinMode() != "invite_only" }
        val seed = query("seed")?.toIntOrNull() ?: 0
        val batch = (if (listed.size <= HOME_BATCH) listed else listed.shuffled(Random(seed)).take(HOME_BATCH))
            .sortedByDescending { it.recent() * 10 + it.members.size }
        val creators = server.creators()
        buildJsonObject {
            put("stats", buildJsonObject {
                put("registered_users", server.accounts.byId.size)
                put("messages", convs.sumOf { it.messages.size })
                put("messages_last_7_days", convs.sumOf { it.recent() })
                put("groups", groups.size)
                put("public_groups", listed.size)
                put("public_posts", server.feed.posts.values.count { it.visibility == "public" })
                put("friendships", server.accounts.byId.keys.sumOf { server.friendsOf(it).size } / 2)
                put("post_likes", server.feed.posts.values.sumOf { it.likes.size })
            })
            put("groups", JsonArray(batch.map { g ->
                buildJsonObject {
                    put("id", g.id)
                    put("title", g.title)
                    put("display_title", g.title)
                    put("avatar_url", g.avatarUrl)
                    listOf("description", "announcement", "auto_approve", "join_question").forEach { k -> g.fields[k]?.let { put(k, it) } }
                    put("join_mode", g.joinMode())
                    put("member_count", g.members.size)
                    put("joined", me.id in g.members)
                    put("recent_message_count", g.recent())
                    put("heat_score", g.recent() * 10 + g.members.size)
                }
            }))
            put("creators", JsonArray(creators.take(10).map { it.json() }))
            put("creator_total", creators.size)
        }
    }
}
