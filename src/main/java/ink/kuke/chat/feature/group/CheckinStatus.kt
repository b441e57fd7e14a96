package ink.kuke.chat.feature.group

// 签到状态。
data class CheckinStatus(
    val checkedInToday: Boolean, val total: Int, val streak: Int,
    val best: Int, val level: Int, val exp: Int, val nextExp: Int,
)
