/*
 * Lists the seven states an item's action can take.
 */
package ink.kuke.chat.feature.shop

enum class ItemAction {
    Equipped,
    Owned,
    Buy,
    Claim,
    LevelLocked,
    NotForSale,
    Delisted,
}
