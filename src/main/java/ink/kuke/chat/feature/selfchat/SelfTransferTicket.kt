/*
 * Carries a download ticket's URL, request headers and optional expiry.
 */
package ink.kuke.chat.feature.selfchat

import java.time.Instant

/** 下载 ticket；到期前 30 秒内即视为 URL 已过期。 */
class SelfTransferTicket(
    val id: Long,
    val direct: Boolean,
    val url: String,
    val headers: List<Pair<String, String>>,
    val expiresAt: Instant?,
) {
    /**
     * A null expiry never counts as expired, and an expiry exactly 30 s away already does, since
     * isAfter is strict.
     */
    val urlExpired: Boolean
        get() = expiresAt?.let { !it.isAfter(Instant.now().plusSeconds(30)) } ?: false
}
