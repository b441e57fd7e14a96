/*
 * Applies balances collected from a flow to the shop loader: a non-null balance is copied into the
 * current overview, while null makes the loader load again.
 */
package ink.kuke.chat.feature.shop

import ink.kuke.chat.feature.settings.Loader
import kotlinx.coroutines.flow.FlowCollector

internal class ShopBalanceCollector(private val loader: Loader<ShopOverview>): FlowCollector<ShopBalance?> {
    override suspend fun emit(balance: ShopBalance?) {
        if (balance != null) {
            loader.mutate { it.copy(balance = balance) }
        } else {
            loader.load(true)
        }
    }
}
