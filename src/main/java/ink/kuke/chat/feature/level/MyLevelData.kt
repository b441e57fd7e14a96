package ink.kuke.chat.feature.level

/** 等级规则、个人等级与历史记录的组合数据。 */
internal class MyLevelData(
    val rules: LevelRules,
    val me: LevelMe,
    val history: List<HistoryDay>,
)
