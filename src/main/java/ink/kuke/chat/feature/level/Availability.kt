/*
 * Holds per-feature on/off flags and a charm label; jury defaults off.
 */
package ink.kuke.chat.feature.level

internal class Availability(
    val level: Boolean,
    val charm: Boolean,
    val charmLabel: String,
    val intimacy: Boolean,
    val jury: Boolean = false,
)
