/*
 * File-private data holder of four required strings: value, label, effect and hint.
 */
package ink.kuke.chat.feature.jury

private data class ReviewOption(
    val value: String,
    val label: String,
    val effect: String,
    val hint: String,
)
