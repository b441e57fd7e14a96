/*
 * Pokes a user and confirms with the profile's display name.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState

import ink.kuke.chat.feature.contacts.SocialApi

internal suspend fun openAndPoke(
    conversationId: Long?,
    social: SocialApi,
    userId: Long,
    api: UserApi,
    profile: Profile,
    message: MutableState<String?>,
) {
    // Without a conversation, a direct one is opened first
    val convId = conversationId ?: social.openDirect(userId)
    // The poke goes to the given conversation or to the one just opened by openDirect.
    api.poke(convId, userId)
    message.value = "已戳了 ${profile.displayName}"
}
