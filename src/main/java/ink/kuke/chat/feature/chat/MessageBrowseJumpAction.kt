/*
 * Binds one message to onJump as a no-argument action that passes it on.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message

internal class MessageBrowseJumpAction(
    private val onJump: (Message) -> Unit,
    private val m: Message,
) : () -> Unit {
    override fun invoke() = onJump(m)
}
