/*
 * Adapts a per-record content-type function into an index lookup over one record list.
 */
package ink.kuke.chat.feature.chat

private class ItemContentTypeAt(
    private val items: List<RedPacketRecord>,
    private val contentType: (RedPacketRecord) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
