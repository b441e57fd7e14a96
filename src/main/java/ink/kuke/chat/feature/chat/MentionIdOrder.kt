/*
 * Orders mention items by ascending message id using compareValues.
 */
package ink.kuke.chat.feature.chat

private class MentionIdOrder : Comparator<MentionItem> {
    override fun compare(a: MentionItem, b: MentionItem) = compareValues(a.messageId, b.messageId)
}
