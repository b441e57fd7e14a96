/*
 * Renders one preset chip per lazy-list index. A chip is marked selected when its preset id equals
 * the stored presetId, and its tap goes to a PresetSelectAction bound to that preset.
 */
package ink.kuke.chat.feature.appearance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class PresetItem(
    private val items: List<ThemePreset>,
    private val resolved: ResolvedTheme,
    private val store: AppearanceStore,
    private val appearance: State<Appearance>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        val sel = p.id == appearance.value.presetId
        PresetChip(p, sel, resolved.dark, PresetSelectAction(store, p))
    }
}
