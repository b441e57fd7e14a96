/*
 * Maps a list index to the key computed for the message at that index.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message

class ChatSearchItemKey(
    private val key: (Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
