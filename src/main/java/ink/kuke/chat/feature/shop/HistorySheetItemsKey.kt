/*
 * Turns a per-record key function into an index-based one through items[index]; index must be in
 * range.
 */
package ink.kuke.chat.feature.shop

class HistorySheetItemsKey(
    private val key: Function1<PurchaseRecord, Any>,
    private val items: List<PurchaseRecord>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
