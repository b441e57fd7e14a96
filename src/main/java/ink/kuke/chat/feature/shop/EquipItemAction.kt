/*
 * Packs everything shopContentEquip needs into a no-argument action that passes this item and the
 * slot that slotOf derives from the overview and the item's category. All values are captured at
 * construction, so every invoke reuses that same overview.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.Loader
import ink.kuke.chat.feature.settings.ToastState

import kotlinx.coroutines.CoroutineScope

internal class EquipItemAction(private val scope: CoroutineScope, private val item: ShopItem, private val loader: Loader<ShopOverview>, private val overview: ShopOverview, private val graph: AppGraph, private val toast: ToastState, private val state: MutableState<String?>) : Function0<Unit> {
  override fun invoke() {
    shopContentEquip(scope, state, graph, overview, loader, toast, item, slotOf(overview, item.category))
  }
}
