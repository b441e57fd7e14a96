package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.ui.parseInstant
import java.time.Instant

/** 投票。closesAt 为空 = 永不过期。 */
data class PollData(
    val id: Long,
    val title: String,
    val options: List<PollOption>,
    val multiple: Boolean,
    val anonymous: Boolean,
    val closesAt: String?,
    val closed: Boolean,
    val totalVoters: Int,
    val myOptionIds: List<Long>
) {
    /** 是否已截止：手动关闭，或已过截止时间。 */
    val isClosed: Boolean
        get() = closed || (closesAt?.let(::parseInstant)?.isBefore(Instant.now()) == true)
}
