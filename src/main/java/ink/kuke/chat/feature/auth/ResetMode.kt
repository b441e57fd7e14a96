package ink.kuke.chat.feature.auth

/**
 * This is private to the file, and Appeal and Ccw are its only values.
 */
private enum class ResetMode { Appeal, Ccw }
