package ink.kuke.chat.feature.gifts

import androidx.compose.runtime.MutableIntState
import ink.kuke.chat.feature.shop.ShopItem

/** Ownership predicate for a shop item. */
internal fun OwnsShopItem(
    recipient: GiftRecipient?,
    ownedTick: MutableIntState,
): (ShopItem) -> Boolean = { item -> owns(recipient, ownedTick, item) }
