/*
 * Renders one row of the shop grid, giving each item in the row an equal-width card wired to
 * equip, unequip and buy actions. Shared state comes in from the caller: now supplies the time
 * passed to every card, and equipBusy holds a slot that marks matching cards as busy.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.Loader
import ink.kuke.chat.feature.settings.ToastState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ShopContentItemRow(index: Int, items: List<List<ShopItem>>, shop: ShopOverview, scope: CoroutineScope, graph: AppGraph, loader: Loader<ShopOverview>, toast: ToastState, onBuy: (ShopItem) -> Unit, now: MutableLongState, equipBusy: MutableState<String?>) {
    // Throws if index is past the last row; an empty row draws only the row container.
    val rowItems = items[index]
    Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        for (item in rowItems) {
            // Equal weights give each card the same share of the width, so with two items each
            // gets half.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The busy flag compares equipBusy with slotOf for this item's category, so every
                // card whose category maps to the stored slot shows busy at once.
                ItemCard(
                    item,
                    shop.level,
                    now.longValue,
                    equipBusy.value == slotOf(shop, item.category),
                    { equipAction(item, shop, scope, equipBusy, graph, loader, toast) },
                    { unequipAction(shop, item, scope, equipBusy, graph, loader, toast) },
                ) {
                    // Buying is left to the caller's onBuy, while equip and unequip run here with
                    // the scope, loader and toast.
                    onBuy(item)
                }
            }
        }
        // A lone card keeps half the row width
        if (rowItems.size == 1) Spacer(Modifier.weight(1f))
    }
}
