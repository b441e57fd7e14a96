/*
 * Level icon tiers, declared from largest to smallest, each worth a fixed number of levels.
 */
package ink.kuke.chat.feature.level

/** 等级图标体系：[levels] 是一个该图标所代表的等级数。 */
enum class LevelIconKind(val label: String, val levels: Int) {
    /**
     * Each tier equals four of the next: 64 = 4×16, 16 = 4×4, 4 = 4×1.
     */
    Crown("皇冠", 64),
    Sun("太阳", 16),
    Moon("月亮", 4),
    Star("星星", 1),
}
