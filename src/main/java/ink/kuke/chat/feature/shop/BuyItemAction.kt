/*
 * Wraps one shop item and its buy callback as a no-argument action.
 */
package ink.kuke.chat.feature.shop

internal class BuyItemAction(private val item: ShopItem, private val onBuy: (ShopItem) -> Unit) : Function0<Unit> {
  override fun invoke() {
    onBuy(item)
  }
}
