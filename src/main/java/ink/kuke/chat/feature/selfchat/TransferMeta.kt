/*
 * Holds one temporary file's card data and decides whether it has expired from its own flag, the
 * shared SelfTransfers.expired map, or its expiry time.
 */
package ink.kuke.chat.feature.selfchat

import ink.kuke.chat.core.ui.parseInstant
import java.time.Instant

/**
 * 查看器/下载要用的临时文件元信息。
 */
class TransferMeta(
    val id: Long,
        val name: String,
        val size: Long,
        val contentType: String?,
        val expiresAt: String?,
        /** 创建时已标记为过期。 */
        private val expiredFlag: Boolean,
) {
    val expiresInstant: Instant? get() = parseInstant(expiresAt)

    /** 过期判定:创建时已标记、本次会话内已标过期、或过期时间已到,任一成立。 */
    fun isExpired(now: Instant = Instant.now()): Boolean {
        if (expiredFlag || SelfTransfers.expired[id] == true) return true
        val exp = expiresInstant ?: return false
        // The exact expiry instant already counts: when exp equals now, isAfter is false, so this
        // returns true.
        return !exp.isAfter(now)
    }

}
