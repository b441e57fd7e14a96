/*
 * Orders milestones by ascending level, using the level's own compareTo.
 */
package ink.kuke.chat.feature.level

/** 按等级值从低到高比较里程碑，用于升序排列里程碑卡 */
internal class MilestoneLevelComparator : Comparator<Milestone> {
    override fun compare(a: Milestone, b: Milestone): Int = a.level.compareTo(b.level)
}
