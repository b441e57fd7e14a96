/*
 * Draws one share target as a Compose row that reads the selection and eligibility state from
 * ShareModel and calls model.toggle on tap. The eligibility result sets how much the row is dimmed
 * and whether a status note replaces the target's own detail text.
 */
package ink.kuke.chat.feature.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.feature.selfchat.DeviceAvatar
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.theme.KcTheme

// One selectable share target row: avatar, name, status text and a selection mark.
@Composable
internal fun TargetRow(model: ShareModel, target: ShareTarget) {
  val inks    = plusInk()
  val t       = KcTheme.type
  // Selection is matched by key, so a different ShareTarget instance with the same key still shows
  // as picked.
  val picked  = model.selected.any { it.key == target.key }
  val gate    = model.eligibility(target)
  val locked  = gate is Eligibility.Blocked
  // Blocked always shows its reason, Partial only once picked, and Checking shows a fixed progress
  // text.
  val note    = when (gate) {
    is Eligibility.Blocked -> gate.reason
    is Eligibility.Partial -> if (picked) gate.reason else null
    Eligibility.Checking        -> "正在查看群文件状态…"
    Eligibility.Ok              -> null
  }
  // One interaction source is shared, so pressing anywhere on the row scales the avatar.
  val src = rememberInteraction()
  // The clickable passes a null indication, so the row draws no ripple and pressScale gives the
  // only press feedback.
  Row(
    Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(src, null) { model.toggle(target) }
      .padding(horizontal = 20.dp, vertical = 8.dp).alpha(if (locked) 0.42f else 1f),
    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(Modifier.pressScale(src, 0.97f), contentAlignment = Alignment.TopStart) {
      if (target.self) DeviceAvatar(44.dp) else
        Avatar(target.avatar, target.name, target.tone, 44.dp, plusTier = target.plusTier)
    }
    Column(Modifier.padding(start = 14.dp).weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(target.name, color = inks.ink, style = t.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // The note wins over the target's detail; when both are null, no second line is drawn.
      val sub = note ?: target.detail
      if (sub != null) {
        // Blocked and Partial notes use the warning colour, while the Checking text and plain
        // detail stay faint.
        Text(sub, color = if (note != null && gate !is Eligibility.Checking) inks.warn.copy(alpha = 0.9f) else inks.faint,
          style = t.caption, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
      }
    }
    SelectMark(picked, Modifier.padding(start = 12.dp))
  }
}
