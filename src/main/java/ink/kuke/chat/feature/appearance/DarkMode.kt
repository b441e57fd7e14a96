/*
 * Light or dark preference, stored by ordinal; invalid values fall back to Appearance's default.
 */
package ink.kuke.chat.feature.appearance

/** 深浅色偏好。 */
enum class DarkMode(val label: String) {
    System("跟随系统"), Light("浅色"), Dark("深色");
}
