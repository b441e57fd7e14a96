/*
 * A gift-wall row: a gift or item, with its count and last time.
 */
package ink.kuke.chat.feature.gifts

data class GiftWallEntry(val kind: String, val gift: GiftRef?, val item: GiftItemRef?, val count: Int, val lastAt: String) {
  // 稳定 key：道具用 sku，礼物用其 key。
  val key: String get() = if (kind == "item") "item:${item?.sku ?: ""}" else "gift:${gift?.key ?: ""}"
  /**
   * Uses the item name first; a null name falls back to the gift name or a fixed default.
   */
  val label: String? get() = item?.name ?: if (gift != null) gift.name else "礼物"
}
