package ink.kuke.chat.feature.tasks

// 截止归档桶：key 标识、name 显示名、order 排序
internal data class DueBucket(val key: String, val name: String, val order: Int)
