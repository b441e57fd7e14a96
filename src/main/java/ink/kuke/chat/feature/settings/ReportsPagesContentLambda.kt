package ink.kuke.chat.feature.settings

import androidx.compose.runtime.Composer

/**
 * Captures every argument so the content can be run later with a Composer; invoke forwards them
 * unchanged, appending composer and nc last.
 */
internal class ReportsPagesContentLambda(
    private val title: String,
    private val subtitle: String,
    private val points: Int,
    private val windowDays: Int,
    private val label: String,
    private val hint: String,
    private val enabled: Boolean,
    private val reason: String,
    private val onChange: (Any?) -> Any?,
    private val onDismiss: () -> Any?,
    private val flags: Int,
    private val mask: Int,
) : Function2<Composer?, @ParameterName(name = "nc") Int, Any?> {
  override operator fun invoke(composer: Composer?, nc: Int): Any? = reportsPagesContent(title,
      subtitle, points, windowDays, label, hint, enabled, reason, onChange, onDismiss, flags, mask,
      composer, nc)
}
