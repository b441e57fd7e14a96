/*
 * Shows each AvatarShape label as one segment and, on tap, stores a copy of the appearance with
 * that shape.
 */
package ink.kuke.chat.feature.appearance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** [MiniSegmented] slot for the avatar-shape row. */
internal class AvatarShapeOptionsRow(
    private val store: AppearanceStore,
    private val appearance: State<Appearance>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        val labels = AvatarShape.entries.map { it.label }
        // The ordinal is the segment index, because both the labels and the tapped index map
        // through AvatarShape.entries, so the two stay aligned.
        val selected = appearance.value.avatarShape.ordinal
        MiniSegmented(labels, selected, onSelect = { i ->
            store.update { a -> a.copy(avatarShape = AvatarShape.entries[i]) }
        })
    }
}
