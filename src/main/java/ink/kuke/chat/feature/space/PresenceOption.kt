/*
 * Immutable value of three strings; equality compares key, label and detail.
 */
package ink.kuke.chat.feature.space

internal data class PresenceOption(
    val key: String,
    val label: String,
    val detail: String,
)
