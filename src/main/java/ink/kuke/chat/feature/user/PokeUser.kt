/*
 * Pokes userId within cid through the API, then toasts either a confirmation naming the profile's
 * display name or the failure's user message.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.contacts.ToastState

/** 戳一下对方。 */
internal suspend fun pokeUser(
    api: UserApi,
    cid: Long,
    userId: Long,
    toast: ToastState,
    profile: Profile,
) {
    runCatching { api.poke(cid, userId) }
        .onSuccess { toast.show("已戳了 ${profile.displayName}") }
        .onFailure { toast.show(it.userMessage()) }
}
