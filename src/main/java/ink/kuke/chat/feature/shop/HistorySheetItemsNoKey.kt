/*
 * A key function that ignores its argument and always returns null, shared through one INSTANCE.
 */
package ink.kuke.chat.feature.shop

class HistorySheetItemsNoKey : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = HistorySheetItemsNoKey()
    }
}
