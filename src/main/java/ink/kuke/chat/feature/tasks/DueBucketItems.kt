/*
 * Holds the bucket tasks, expanded set, counts, optimistic state and callbacks, and passes them
 * unchanged to dueBucketItems together with the lazy-list scope it is given.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.lazy.LazyListScope
import ink.kuke.chat.ui.theme.KcColors

internal class DueBucketItems(
    private val tasks: List<Any?>,
    private val expanded: Set<Any?>,
    private val onToggle: (Any?) -> Any?,
    private val colors: KcColors,
    private val counts: Map<Any?, Any?>,
    private val optimistic: Map<Any?, Any?>,
    private val onDelete: (Any?) -> Any?,
    private val onOpen: (Any?) -> Any?,
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        dueBucketItems(tasks, expanded, onToggle, colors, counts, optimistic, onDelete, onOpen, scope)
    }
}
