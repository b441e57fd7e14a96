/*
 * Describes an uploaded file. isExpired treats a permanent file, or one whose expiry is missing or
 * unparseable, as not expired.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.ui.parseInstant
import java.time.Instant

/**
 * 一个已上传文件的元信息。
 */
class FileMeta(
    val id: Long,
    val name: String,
    val size: Long,
    val contentType: String?,
    /** 过期时刻；null = 不明（按未过期处理）。 */
    val expiresAt: String?,
    /** 常驻资源，从不过期。 */
    val permanent: Boolean,
) {
    /**
     * 是否已过期：过期时刻不晚于 [now] 即为过期。
     * 常驻资源、过期时刻不明或解析不了时按「未过期」处理。
     */
    fun isExpired(now: Instant = Instant.now()): Boolean {
        // 常驻资源从不过期；无过期时刻或解析不了 = 按未过期
        if (permanent) return false
        val at = expiresAt ?: return false
        // An unparseable time yields null, which is not equal to false. An expiry equal to now
        // counts as expired.
        return parseInstant(at)?.isAfter(now) == false
    }
}
