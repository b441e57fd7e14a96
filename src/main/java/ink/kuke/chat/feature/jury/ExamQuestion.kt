package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

// 考试里的一道题：题号、题型、理由统计、案例消息和可选的帖子。
@Serializable
data class ExamQuestion(
    val question: Int = 0,
    val kind: String = "message",
    val reasons: List<ReasonCount> = emptyList(),
    val messages: List<CaseMessage> = emptyList(),
    val post: CasePost? = null,
)
