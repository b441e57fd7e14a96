/*
 * A content-type function that gives null for every item, shared through the single INSTANCE.
 */
package ink.kuke.chat.feature.groupfiles

class NullContentType : Function1<Any?, Void?> {

    override fun invoke(item: Any?): Void? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = NullContentType()
    }

}
