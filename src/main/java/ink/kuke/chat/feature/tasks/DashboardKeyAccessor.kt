package ink.kuke.chat.feature.tasks

/**
 * The key lambda as the per-index function the lazy DSL reads, mapping an index back to its item
 * and asking [key] for that item's key.
 */
private fun dashboardKeyAccessor(
    key: (TaskItem) -> Any?,
    items: List<TaskItem>,
): (Int) -> Any? = { index -> key(items[index]) }
