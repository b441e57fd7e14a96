/*
 * A content-type function that returns null for every item.
 */
package ink.kuke.chat.feature.shop

private object ShopContentNoContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
