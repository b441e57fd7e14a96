package ink.kuke.chat.feature.home

/**
 * Declared as an object, so every caller passes this one instance.
 */
internal object NullContentType : Function1<Any?, Nothing?> {
    // Every item gets no content type.
    override fun invoke(p1: Any?): Nothing? = null
}
