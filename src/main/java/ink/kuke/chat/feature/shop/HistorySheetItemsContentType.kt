/*
 * Turns a per-record content-type function into an index-based one by applying it to items[index].
 */
package ink.kuke.chat.feature.shop

class HistorySheetItemsContentType(
    private val contentType: Function1<PurchaseRecord, Any?>,
    private val items: List<PurchaseRecord>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
