/*
 * Lists the automatic animations a bubble skin can run.
 */
package ink.kuke.chat.feature.shop

/**
 * 对话框的自动动画（[BubbleSkin.animation]）。
 */
enum class BubbleAnimation {
    /** 无，静止。 */
    None,

    Flow,

    Shimmer,

    Breathe,

    Scan,
}
