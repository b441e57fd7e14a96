package ink.kuke.chat.feature.groupplus

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons

@Composable
private fun Radio(selected: Boolean) {
  val t = plusInk()
  // Fill fades between ink and transparent over 180 ms, so toggling animates instead of snapping.
  val fill by animateColorAsState(
      if (selected) t.ink else Color.Transparent,
      animationSpec = tween(180),
      label = "radio",
  )
  // Clip comes before background so the fill stays circular. The selected state hides the border,
  // leaving a solid dot with no ring.
  Box(
      modifier =
          Modifier.size(20.dp).clip(CircleShape).background(fill)
              .border(1.5.dp, if (selected) Color.Transparent else t.lineStrong, CircleShape),
      contentAlignment = Alignment.Center,
  ) {
    if (selected) KcIcon(KcIcons.check, tint = t.onInk, size = 12.dp)
  }
}

@Composable
private fun PerkRow(perk: PlusPerk) {
  val t = plusInk()
  // Icon, label and value share one vertical middle; locked perks show a lock and muted value.
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    KcIcon(if (perk.off) KcIcons.lock else perk.icon, t.faint, size = 15.dp)
    // Weight 1 gives the label all leftover width, which pushes the value to the row's end. Long
    // labels cut at one line rather than wrapping.
    Text(
        perk.label,
        Modifier.weight(1f).padding(start = 10.dp),
        color = t.sub,
        fontSize = 13.sp,
        maxLines = 1,
    )
    Text(
        perk.value,
        color = if (perk.off) t.faint else t.ink,
        fontSize = 13.sp,
        fontWeight = if (perk.off) FontWeight.W400 else FontWeight.W600,
        maxLines = 1,
    )
  }
}
