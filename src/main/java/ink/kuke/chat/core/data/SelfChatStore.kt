/*
 * Persists, per user id in shared preferences, the id of that user's self conversation. A stored
 * value of zero or less reads as none, remember writes only when the id changes, and clear removes
 * the ids for every user.
 */
package ink.kuke.chat.core.data

import android.content.Context

/** 记住每个用户「我的电脑」会话的 id，会话列表载入前也能认出自聊。 */
class SelfChatStore(context: Context, private val currentUserId: () -> Long?) {
    private val prefs = context.getSharedPreferences("self_chat", Context.MODE_PRIVATE)

    private fun key() = "conversation_${currentUserId() ?: 0L}"

    val conversationId: Long? get() = prefs.getLong(key(), 0L).takeIf { it > 0L }

    fun remember(conversationId: Long) {
        if (this.conversationId != conversationId) prefs.edit().putLong(key(), conversationId).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
