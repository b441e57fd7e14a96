/*
 * Extracts an invite token from a link, or returns null when the link or its token doesn't fit.
 */
package ink.kuke.chat.feature.invite

import android.net.Uri

object InviteLinks {
    private val tokenPattern = "^[A-Za-z0-9_-]{6,80}\$".toRegex()

    /** 支持 kukechat://invite/{token}、kukechat://invite?token=... 以及 http/https/kukechat 链接中的 invite 查询参数。 */
    fun tokenOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val uri = runCatching { Uri.parse(url.trim()) }.getOrNull() ?: return null
        val token = when {
            uri.scheme == "kukechat" && uri.host == "invite" -> uri.lastPathSegment ?: uri.getQueryParameter("token")
            uri.scheme == "http" || uri.scheme == "https" || uri.scheme == "kukechat" -> runCatching { uri.getQueryParameter("invite") }.getOrNull()
            else -> null
        }?.trim()
        // Only 6 to 80 letters, digits, underscores or hyphens pass, checked after the token is
        // trimmed.
        return token.takeIf { it != null && tokenPattern.matches(it) }
    }
}
