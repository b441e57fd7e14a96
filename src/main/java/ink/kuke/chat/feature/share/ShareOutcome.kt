package ink.kuke.chat.feature.share

/** 全部发完的汇总：成功的会话 id 与失败说明。 */
class ShareOutcome(val conversationIds: List<Long>, val errors: List<String>)
