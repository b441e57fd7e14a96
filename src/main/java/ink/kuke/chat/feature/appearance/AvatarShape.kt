/*
 * Avatar shapes with display labels, persisted by ordinal in AppearanceStore.
 */
package ink.kuke.chat.feature.appearance

/**
 * 头像形状。读不到或越界时回落到 [Circle]。
 */
enum class AvatarShape(val label: String) {
    Circle("圆形"), Rounded("圆角方形");
}
