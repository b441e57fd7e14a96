/*
 * Keeps each conversation's unsent draft in memory as a StateFlow map and mirrors it to
 * SharedPreferences under keys of the form "d_<id>". init loads the saved drafts once, and later
 * calls do nothing. Until init runs, set only changes memory. Callers read through get or collect
 * all.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 未发送草稿，按会话记忆并落盘。
 *
 * - **变更广播** [all]：会话 id → 草稿文本的当前快照。
 */
object Drafts {
    private var prefs: SharedPreferences? = null
    private val state = MutableStateFlow<Map<Long, String>>(emptyMap())
    val all: StateFlow<Map<Long, String>> = state.asStateFlow()

    fun init(context: Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("kuke_drafts", Context.MODE_PRIVATE)
        prefs = p
        // Keys whose part after "d_" is not a Long are skipped, as are values that are not
        // strings. For example, "d_42" becomes id 42.
        val snapshot = p.all.entries.mapNotNull { (key, value) ->
            val id = key.removePrefix("d_").toLongOrNull() ?: return@mapNotNull null
            (value as? String)?.let { id to it }
        }.toMap()
        state.value = snapshot
    }

    fun get(conversationId: Long): String = state.value[conversationId].orEmpty()

    /** 写入草稿；去掉尾部空白后为空 = 删除。 */
    fun set(conversationId: Long, text: String) {
        val t = text.trimEnd()
        if (t.isBlank()) {
            if (state.value.containsKey(conversationId)) {
                state.value = state.value - conversationId
                prefs?.edit()?.remove("d_$conversationId")?.apply()
            }
            return
        }
        // An unchanged draft returns early, so there is no new emission and no disk write.
        if (state.value[conversationId] == t) return
        state.value = state.value + (conversationId to t)
        prefs?.edit()?.putString("d_$conversationId", t)?.apply()
    }
}
