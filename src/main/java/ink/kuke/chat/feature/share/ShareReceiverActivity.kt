/*
 * Extension functions map a Conversation or a User to a ShareTarget. The "c:" and "u:" key
 * prefixes keep a conversation target and a user target with the same numeric id distinct.
 */
package ink.kuke.chat.feature.share

import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.User

/** 会话 → 分享候选目标。 */
fun Conversation.shareTarget(): ShareTarget {
  val directUser = directUser
  return ShareTarget(
    key = "c:$id",
    conversationId = id,
    userId = directUser?.id,
    group = isGroup,
    name = name(),
    avatar = if (isGroup) avatarUrl else directUser?.avatarUrl ?: avatarUrl,
    tone = directUser?.id ?: id,
    plusTier = if (isGroup) plusTier else null,
    detail = when {
      // isSelf is tested first, so a self conversation gets this label even if it is also flagged
      // as a group.
      isSelf -> "发给自己的电脑 · 文件 24 小时后过期"
      isGroup -> if (memberCount > 0) "群聊 · $memberCount 人" else "群聊"
      else -> if (directUser?.isBot == true) "机器人" else null
    },
    blockedReason = if (isGroup && allMuted && myRole != "owner" && myRole != "admin") "全员禁言中" else null,
    self = isSelf,
  )
}

/** 好友 → 分享候选目标（尚无会话）。 */
fun User.shareTarget(): ShareTarget = ShareTarget(
  key = "u:$id", conversationId = null, userId = id, group = false,
  name = displayName, avatar = avatarUrl, tone = id, plusTier = null,
  detail = "好友",
)
