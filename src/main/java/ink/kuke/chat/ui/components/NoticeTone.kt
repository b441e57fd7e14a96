package ink.kuke.chat.ui.components

/** Semantic tone for a [Notice]. */
enum class NoticeTone {
    /**
     * Default tone when a Notice is built without one.
     */
    Info,
    Success,
    Warning,
}
