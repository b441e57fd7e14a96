/*
 * Fixed data for decorative block outlines, built once when the object is first used. phone says
 * where each outline goes and how it is drawn. shapes maps the same string keys to a Spec giving
 * block shape, category and parts in order. A Placement's shape is looked up in shapes, and all
 * six keys used in phone have an entry there.
 */
package ink.kuke.chat.feature.auth

/** 轮廓块定义及其在手机布局下的摆放。 */
object OutlineBlocks {
    /**
     * One outline's layout. shape must match a key of shapes; the numbers are stored as given, for
     * example "say" uses x = -70 while the others are positive.
     */
    class Placement(
        val shape: String,
        val x: Float,
        val y: Float,
        val scale: Float,
        val rotate: Float,
        val alpha: Float,
    )

    /** 手机布局下各轮廓块的位置、缩放、旋转与透明度。 */
    val phone = listOf(
        Placement("ifc", 286f, -28f, 0.9f, 8f, 0.11f),
        Placement("rep", 302f, 56f, 0.6f, 5f, 0.17f),
        Placement("hat", 262f, 108f, 0.78f, -6f, 0.15f),
        Placement("say", -70f, 300f, 0.9f, 3f, 0.12f),
        Placement("forever", 300f, 286f, 0.82f, -6f, 0.12f),
        Placement("stop", 186f, 318f, 0.62f, 7f, 0.16f),
    )

    /**
     * Only "forever" passes a fourth argument, a list holding one nested Stack spec ("move 10
     * steps"). "stop" ends in a Drop part.
     */
    val shapes: Map<String, Spec> =
        mapOf(
            "ifc" to Spec(
                BlockShape.CBlock, Cats.control,
                listOf(Part.Label("if"), Part.BoolSlot, Part.Label("then")),
            ),
            "rep" to Spec(
                BlockShape.Reporter, Cats.motion,
                listOf(Part.Label("x"), Part.Label("position")),
            ),
            "hat" to Spec(
                BlockShape.Hat, Cats.events,
                listOf(Part.Label("when"), Part.Flag, Part.Label("clicked")),
            ),
            "say" to Spec(
                BlockShape.Stack, Cats.looks,
                listOf(
                    Part.Label("say"),
                    Part.Str("Hello!"),
                    Part.Label("for"),
                    Part.Str("2"),
                    Part.Label("seconds"),
                ),
            ),
            "forever" to Spec(
                BlockShape.CBlockFinal, Cats.control,
                listOf(Part.Label("forever")),
                listOf(Spec(BlockShape.Stack, Cats.motion, listOf(Part.Label("move"), Part.Str("10"), Part.Label("steps")))),
            ),
            "stop" to Spec(
                BlockShape.Cap, Cats.control,
                listOf(Part.Label("stop"), Part.Drop("all")),
            ),
        )

}
