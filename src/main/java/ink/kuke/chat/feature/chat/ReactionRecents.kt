package ink.kuke.chat.feature.chat

import android.content.Context

/**
 * Lightweight on-device recently-used reaction tracker, stored locally only. Persists up to 16 keys
 * in SharedPreferences, newest first.
 */
object ReactionRecents {
    private const val PREFS = "kukechat.reactions"
    private const val KEY = "recent"

    fun read(context: Context): List<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)?.split(" ")?.filter { it.isNotBlank() }?.take(MaxRecentReactions) ?: emptyList()

    fun remember(context: Context, emoji: String) {
        val next = (listOf(emoji) + read(context).filterNot { it == emoji }).take(MaxRecentReactions)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, next.joinToString(" ")).apply()
    }
}
