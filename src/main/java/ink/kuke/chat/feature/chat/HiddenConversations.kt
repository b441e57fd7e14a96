package ink.kuke.chat.feature.chat

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Conversation ids the user has hidden, each with the stamp of when it was hidden.
 * Persisted in SharedPreferences.
 */
object HiddenConversations {
    private var prefs: SharedPreferences? = null
    private val state = MutableStateFlow<Map<Long, String>>(emptyMap()) // id -> hidden stamp
    val all: StateFlow<Map<Long, String>> = state.asStateFlow()

    /** Load persisted hides once. Idempotent. */
    @Suppress("UNCHECKED_CAST")
    fun init(context: Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("kuke_hidden_conversations", Context.MODE_PRIVATE)
        prefs = p
        // Keys are "h_" plus the id; entries whose key doesn't parse as a Long or whose value
        // isn't a String are skipped.
        state.value = p.all.mapNotNull { (k, v) -> val id = k.removePrefix("h_").toLongOrNull(); val s = v as? String; if (id == null || s == null) null else (id to s) }.toMap()
    }

    fun hide(conversationId: Long, stamp: String) {
        state.value = state.value + (conversationId to stamp)
        // Before init, prefs is null, so this hide stays in memory only and is not persisted.
        prefs?.edit()?.putString("h_$conversationId", stamp)?.apply()
    }
}
