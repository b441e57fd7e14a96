/*
 * Shows the shop content and turns a buy request into a pending purchase by storing the chosen
 * item in purchaseTarget.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.Loader
import ink.kuke.chat.feature.settings.ToastState

@Composable
internal fun ShopScreenContent(shop: ShopOverview, graph: AppGraph, loader: Loader<ShopOverview>, toast: ToastState, purchaseTarget: MutableState<ShopItem?>) {
    // Setting the state replaces any earlier target rather than queuing it.
    ShopContent(graph, loader, shop, toast) { item ->
        purchaseTarget.value = item
    }
}
