package ink.kuke.chat.feature.chat

import kotlinx.serialization.Serializable

/**
 * One member in the local group-member cache.
 */
@Serializable
internal data class CachedMember(val id: Long, val role: String, val name: String)
