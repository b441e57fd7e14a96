/*
 * Maps a list index to the content type of the message at that index.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message

class ChatSearchItemContentType(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
