/*
 * Task navigation entries, each pairing a label with a scope string.
 */
package ink.kuke.chat.feature.tasks

internal enum class Nav(val label: String, val scope: String) {
    Assigned("我负责的", "assigned"),
    Watching("我关注的", "watching"),
    Activity("动态", "all"),
    All("全部任务", "all"),
    Created("我创建的", "created"),
    Completed("已完成", "all"),
}
