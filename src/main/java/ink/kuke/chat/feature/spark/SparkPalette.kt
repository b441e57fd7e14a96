package ink.kuke.chat.feature.spark

import androidx.compose.ui.graphics.Color

/**
 * 消息火花配色。
 * outer：外层渐变色；inner：内层渐变色；sparkles：豆点数；animated：是否播放动画。
 */
internal class SparkPalette(
    val outer: List<Color>,
    val inner: List<Color>,
    val sparkles: Int,
    val animated: Boolean,
)
