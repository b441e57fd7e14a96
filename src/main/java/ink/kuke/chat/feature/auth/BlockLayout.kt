package ink.kuke.chat.feature.auth

/** Layout of a block: shape, category colours, sizes and its items. */
class BlockLayout(
    val shape: BlockShape, val cat: Cat,
    val w: Float, val body: Float, val line0: Float, val armTop: Float,
    val items: List<Item>,
) {
    val hasNotch: Boolean get() = shape == BlockShape.Stack || shape == BlockShape.Hat || shape == BlockShape.CBlock
    /**
     * Notched shapes add 10 to body, others 2; a Stack with body 40 is 50 tall.
     */
    val fullHeight: Float get() = body + if (hasNotch) 10f else 2f
}
