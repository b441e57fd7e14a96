/*
 * Holds task and activity lists, counts, optimistic state and the toggle, delete, open, select and
 * add callbacks, then passes them with the given lazy-list scope to flatSectionItems.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.lazy.LazyListScope
import ink.kuke.chat.ui.theme.KcColors

internal class FlatSectionItems(
    private val tasks: List<Any?>,
    private val colors: KcColors,
    private val counts: Map<Any?, Any?>,
    private val optimistic: Map<Any?, Any?>,
    private val onToggle: (Any?) -> Any?,
    private val onDelete: (Any?) -> Any?,
    private val activities: List<Any?>,
    private val onOpen: (Any?) -> Any?,
    private val onSelect: (Any?) -> Any?,
    private val onAdd: () -> Unit,
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        // The call is positional, and the four callbacks of type (Any?) -> Any? can be swapped
        // without a compile error.
        flatSectionItems(tasks, colors, counts, optimistic, onToggle, onDelete, activities, onOpen, onSelect, onAdd, scope)
    }
}
