package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 答题结果里的每一道题：是否答对、你选了什么和标准答案。
@Serializable
data class ExamQuestionResult(
    val question: Int = 0,
    val correct: Boolean = false,
    @SerialName("your_vote") val yourVote: String? = null,
    val answer: StandardAnswer = StandardAnswer(),
)
