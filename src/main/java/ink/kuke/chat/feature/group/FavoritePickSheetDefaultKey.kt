/*
 * A key function that ignores its argument and returns null for every input.
 */
package ink.kuke.chat.feature.group

object FavoritePickSheetDefaultKey : (Any?) -> Void? {

    override fun invoke(p1: Any?): Void? {
        return null
    }
}
