package ink.kuke.chat.feature.tasks

import java.time.LocalDateTime

// 截止结果：截止时刻与提醒分钟数，均可为空
internal data class DueResult(val due: LocalDateTime?, val remindMinutes: Int?)
