/*
 * Adapts a per-item key function into a lookup by index over a fixed list.
 */
package ink.kuke.chat.feature.shop

private class ShopContentItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
