/*
 * Fetches users for the search screen, recommended or matching the keyword, and publishes them
 * unfiltered into users.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage

/**
 * Recommendations are also cached; on failure, a non-null cachedUsers leaves users as it was
 * rather than showing an error.
 */
internal suspend fun loadSearchUsers(recommending: Boolean, social: SocialApi, keyword: MutableState<String>, recUsersCache: CacheSlot<List<User>>, users: MutableState<Load<List<User>>>, cachedUsers: List<User>?) { runCatching { if (recommending) social.recommendedUsers() else social.searchUsers(keyword.value) }
    .onSuccess { users.value = Load.Ready(it)
      if (recommending) recUsersCache.put(it) }
    .onFailure { if (cachedUsers == null) users.value = Load.Failed(it.userMessage()) } }
