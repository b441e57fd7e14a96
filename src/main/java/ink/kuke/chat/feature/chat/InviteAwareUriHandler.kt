package ink.kuke.chat.feature.chat

import androidx.compose.ui.platform.UriHandler

import ink.kuke.chat.feature.invite.InviteLinks

/**
 * Wraps a [UriHandler]: a URI carrying an invite token goes to [onInvite] with that token;
 * anything else falls through to [fallback].
 */
class InviteAwareUriHandler(private val fallback: UriHandler, private val onInvite: (String) -> Unit) : UriHandler {
    override fun openUri(uri: String) {
        val token = InviteLinks.tokenOf(uri)
        // A non-null token marks an invite link, which never reaches the fallback handler.
        if (token != null) onInvite(token) else fallback.openUri(uri)
    }
}
