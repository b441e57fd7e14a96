package ink.kuke.chat.feature.user

/** 一片彩纸：角度、速度、自旋、尺寸、是否圆形、颜色与延迟。 */
private class Piece(
    val angle: Float,
    val speed: Float,
    val spin: Float,
    val size: Float,
    val round: Boolean,
    val color: Int,
    val delay: Float,
)
