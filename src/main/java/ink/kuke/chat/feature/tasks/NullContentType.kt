package ink.kuke.chat.feature.tasks

/** items 默认的 content type：恒为 null。 */
private object NullContentType : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
