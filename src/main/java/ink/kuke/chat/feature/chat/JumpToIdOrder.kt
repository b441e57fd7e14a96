/*
 * Orders messages by ascending id, comparing ids with compareValues.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message

private class JumpToIdOrder : Comparator<Message> {
    override fun compare(a: Message, b: Message) = compareValues(a.id, b.id)
}
