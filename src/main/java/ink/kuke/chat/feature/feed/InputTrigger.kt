package ink.kuke.chat.feature.feed

/** Trigger found in the input text: whether it is a mention, and the query typed after it. */
data class InputTrigger(val mention: Boolean, val query: String)
