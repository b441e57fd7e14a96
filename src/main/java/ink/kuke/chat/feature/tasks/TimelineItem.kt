/*
 * Wraps comments and activities in one sealed type whose time is each source's createdAt string.
 */
package ink.kuke.chat.feature.tasks

/** 时间线项:评论或活动 */
internal sealed interface TimelineItem {
    val time: String
    data class Comment(val value: TaskComment) : TimelineItem { override val time: String get() = value.createdAt }
    data class Activity(val value: TaskActivity) : TimelineItem { override val time: String get() = value.createdAt }
}
