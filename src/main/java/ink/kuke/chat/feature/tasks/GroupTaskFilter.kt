/*
 * Filter choices for a group's task list, each carrying its display label.
 */
package ink.kuke.chat.feature.tasks

// 群内待办筛选：全部/进行中/已完成/逾期
internal enum class GroupTaskFilter(val label: String) {
    All("全部"), Open("进行中"), Completed("已完成"), Overdue("逾期")
}
