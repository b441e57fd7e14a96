/*
 * Keeps an observable map from group file id to permanence and expiry; apply overwrites each
 * listed file's entry and leaves unlisted ids untouched.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.mutableStateMapOf
import ink.kuke.chat.feature.groupplus.GroupFile

/**
 * 群文件按 id 的存活状态视图（是否永久、过期时间）；列表刷新时合入。
 */
object LiveFiles {
    class State(val permanent: Boolean, val expiresAt: String?)

    val states = mutableStateMapOf<Long, State>()

    fun apply(items: List<GroupFile>) {
        for (f in items) states[f.id] = State(f.permanent, f.expiresAt)
    }
}
