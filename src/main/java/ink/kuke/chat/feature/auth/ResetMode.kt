package ink.kuke.chat.feature.auth

/**
 * Appeal and Ccw are its only values.
 */
internal enum class ResetMode { Appeal, Ccw }
