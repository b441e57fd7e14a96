/*
 * A key function that ignores its item and always returns null.
 */
package ink.kuke.chat.feature.group

internal object LeaderboardItemDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
