/*
 * Shows each Density label as one segment and, on tap, stores a copy of the appearance with the
 * matching density.
 */
package ink.kuke.chat.feature.appearance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** [MiniSegmented] slot for the density row. */
internal class DensityOptionsRow(
    private val store: AppearanceStore,
    private val appearance: State<Appearance>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        val labels = Density.entries.map { it.label }
        // The ordinal and the tap index both index Density.entries, so tapping segment 1 stores
        // Density.entries[1].
        val selected = appearance.value.density.ordinal
        MiniSegmented(labels, selected, onSelect = { i ->
            store.update { a -> a.copy(density = Density.entries[i]) }
        })
    }
}
