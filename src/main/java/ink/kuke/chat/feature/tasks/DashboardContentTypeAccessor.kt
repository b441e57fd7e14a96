package ink.kuke.chat.feature.tasks

/**
 * The content-type lambda as the per-index function the lazy DSL reads, mapping an index back to
 * its item and asking [contentType] for that item's type.
 */
private fun dashboardContentTypeAccessor(
    contentType: (TaskItem) -> Any?,
    items: List<TaskItem>,
): (Int) -> Any? = { index -> contentType(items[index]) }
