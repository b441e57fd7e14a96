/*
 * Returns null for the viewer's own profile, and also when the friends request throws.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.feature.contacts.Friendship
import ink.kuke.chat.feature.contacts.SocialApi

private suspend fun loadFriends(isSelf: Boolean, social: SocialApi): List<Friendship>? {
    if (isSelf) {
        return null
    }

    return runCatching { social.friends() }
        .getOrNull()
}
