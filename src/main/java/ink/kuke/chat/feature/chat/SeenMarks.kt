/*
 * Keeps per-account sets of seen red packet and mention ids as Compose state. Each set is saved as
 * comma-joined text in one private preferences file, under an rp_ or mn_ key plus the user id.
 * Call bind first: until then, marks change the state but are not saved. Each set keeps at most
 * 500 ids.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 「我见过」标记（按账号持久化）：记录已看过的红包 / @ 消息 id。
 */
object SeenMarks {
    private const val FILE = "kuke_seen_marks"
    private const val CAP = 500

    private var prefs: SharedPreferences? = null
    private var owner: Long? = null

    /** 已看过的红包消息 id。 */
    val redPackets = mutableStateOf<Set<Long>>(emptySet())
    /** 已看过的 @ 消息 id。 */
    val mentions = mutableStateOf<Set<Long>>(emptySet())

    /** 绑定到账号并从磁盘恢复；userId 为 null 时什么也不做。同一账号重复绑定无效果。 */
    fun bind(context: Context, userId: Long?) {
        if (userId == null) return
        // Binding another account reuses the open preferences and replaces both sets with that
        // account's saved ids.
        if (prefs != null && owner == userId) return
        val p = prefs ?: context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE).also { prefs = it }
        owner = userId
        redPackets.value = read(p, "rp_$userId")
        mentions.value = read(p, "mn_$userId")
    }

    fun markRedPackets(ids: Collection<Long>) = mark(redPackets, "rp", ids)
    fun markMentions(ids: Collection<Long>) = mark(mentions, "mn", ids)

    private fun mark(state: MutableState<Set<Long>>, prefix: String, ids: Collection<Long>) {
        val fresh = ids.filter { it !in state.value }
        if (fresh.isEmpty()) return
        val next = LinkedHashSet(state.value)
        next.addAll(fresh)
        // LinkedHashSet keeps insertion order, so first() is the oldest: 499 saved ids plus 3
        // fresh ones removes the two oldest.
        while (next.size > CAP) next.remove(next.first()) // 只留最近 CAP 条
        state.value = next
        val u = owner ?: return
        prefs?.edit()?.putString("${prefix}_$u", next.joinToString(","))?.apply()
    }

    /**
     * A missing key yields an empty set, and pieces that are not numbers are skipped.
     */
    private fun read(p: SharedPreferences, key: String): Set<Long> =
        (p.getString(key, null) ?: "").split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()
}
