package ink.kuke.chat.feature.share

import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.User

/** 会话 → 分享候选目标。 */
fun Conversation.shareTarget(): ShareTarget {
  val directUser = directUser
  // All-muted groups are disabled only for members who are neither owner nor admin.
  return ShareTarget(
    key = "c:$id",
    conversationId = id,
    peerUserId = directUser?.id,
    isGroup = isGroup,
    title = name(),
    avatarUrl = if (isGroup) avatarUrl else directUser?.avatarUrl ?: avatarUrl,
    directUser?.id ?: id,
    plusTier = if (isGroup) plusTier else null,
    subtitle = when {
      // isSelf is tested before isGroup and takes precedence.
      isSelf -> "发给自己的电脑 · 文件 24 小时后过期"
      isGroup -> if (memberCount > 0) "群聊 · $memberCount 人" else "群聊"
      else -> if (directUser?.isBot == true) "机器人" else null
    },
    disabledReason = if (isGroup && allMuted && myRole != "owner" && myRole != "admin") "全员禁言中" else null,
    sendsOnly = isSelf,
  )
}

/** 好友 → 分享候选目标（尚无会话）。 */
fun User.shareTarget(): ShareTarget = ShareTarget(
  key = "u:$id", conversationId = null, peerUserId = id, isGroup = false,
  title = displayName, avatarUrl = avatarUrl, id, plusTier = null,
  subtitle = "好友",
)
