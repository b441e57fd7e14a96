/*
 * Task status filter options, each carrying its display label.
 */
package ink.kuke.chat.feature.tasks

internal enum class StatusFilter(val label: String) { Open("未完成"), Completed("已完成"), All("全部") }
