package ink.kuke.chat.feature.chat

/** 红包配置：总开关 + 限额 + 今日已发数 + 功能集。 */
data class RpConfig(
    val enabled: Boolean,
    val limits: RpLimits,
    val sentToday: Int,
    /** 默认空集。 */
    val features: Set<String> = emptySet(),
)
