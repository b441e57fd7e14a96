package ink.kuke.chat.feature.user

import ink.kuke.chat.feature.contacts.SocialApi

/**
 * Opens the direct message with another user and hands us the chat's
 * id.
 */
suspend fun openUserChat(social: SocialApi, userId: Long, then: (Long) -> Unit) {
    // then only runs once openDirect returns an id; if it throws, then is never called.
    then(social.openDirect(userId))
}
