/*
 * Shared click handler that does nothing, for rows that need a callback.
 */
package ink.kuke.chat.feature.contacts

object NoOpClick : () -> Unit {
override fun invoke() {}
}
