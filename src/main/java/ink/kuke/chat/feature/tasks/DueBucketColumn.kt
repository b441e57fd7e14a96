package ink.kuke.chat.feature.tasks

import androidx.compose.runtime.Composable

internal class DueBucketColumn(
    private val tasks: List<Any?>,
    private val expanded: Set<Any?>,
    private val counts: Map<Any?, Any?>,
    private val optimistic: Map<Any?, Any?>,
    private val onToggle: (Any?) -> Any?,
    private val onDelete: (Any?) -> Any?,
    private val onOpen: (Any?) -> Any?,
    private val changed: Int,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Arguments follow dueBucketColumn's parameter order. The three callbacks share a
        // type, so swapping them still compiles.
        dueBucketColumn(tasks, expanded, counts, optimistic, onToggle, onDelete, onOpen)
    }
}
