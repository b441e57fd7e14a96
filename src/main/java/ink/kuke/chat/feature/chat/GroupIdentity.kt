package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.LevelTitle

/** Member roles keyed by user id, plus the group's level titles. */
class GroupIdentity(val roles: Map<Long, String>, val levelTitles: List<LevelTitle>)
