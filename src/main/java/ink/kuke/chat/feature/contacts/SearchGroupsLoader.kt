/*
 * Fetches groups for the search screen, either recommendations or keyword matches, hides
 * invite-only groups, and publishes the result into groups.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.net.userMessage

/**
 * On failure, a non-null cachedGroups leaves groups unchanged instead of showing an error.
 */
internal suspend fun loadSearchGroups(recommending: Boolean, social: SocialApi, keyword: MutableState<String>, recGroupsCache: CacheSlot<List<GroupInfo>>, groups: MutableState<Load<List<GroupInfo>>>, cachedGroups: List<GroupInfo>?) { runCatching { if (recommending) social.recommendedGroups() else social.searchGroups(keyword.value) }
    .onSuccess { val visible = it.filter { group -> group.joinMode != "invite_only" }
      groups.value = Load.Ready(visible)
      // Only recommendations are cached; keyword results are never stored.
      if (recommending) recGroupsCache.put(visible) }
    .onFailure { if (cachedGroups == null) groups.value = Load.Failed(it.userMessage()) } }
