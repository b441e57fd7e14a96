package ink.kuke.chat.feature.shop

/** Frame geometry: how far out the ring sits and any corner shift. */
internal class FrameLayout(
    val pair: Float? = null,
    val back: Boolean = false,
    val turn: String? = null,
    val lift: Float? = null,
    val halfX: Float = 0.46f,
    val halfY: Float = 0.46f,
    val scale: Float = 1f,
)
