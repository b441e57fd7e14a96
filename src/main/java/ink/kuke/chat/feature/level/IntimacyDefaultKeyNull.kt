package ink.kuke.chat.feature.level

/** Default content type of a board item: always none. */
internal object IntimacyDefaultKeyNull : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
