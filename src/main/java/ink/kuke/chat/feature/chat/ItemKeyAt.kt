/*
 * Turns a per-record key function into an index lookup over one record list.
 */
package ink.kuke.chat.feature.chat

private class ItemKeyAt(
    private val items: List<RedPacketRecord>,
    private val key: (RedPacketRecord) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
