/*
 * Bubble styles with labels; an unknown stored ordinal reads back as null.
 */
package ink.kuke.chat.feature.appearance

/**
 * 气泡风格。
 */
enum class BubbleKind(val label: String) {
    Solid("纯色"), Soft("柔和"), Custom("自选");
}
