package ink.kuke.chat.feature.gifts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/** Sent-gift confirmation: the gift pops in over a glow, followed by a summary and two buttons. */
@Composable
private fun SentView(
  record: GiftRecord?,
  recipient: GiftRecipient?,
  giftName: String?,
  onSendAnother: () -> Unit,
  onDone: () -> Unit,
) {
  val colors = KcTheme.colors
  val type = KcTheme.type
  if (record == null) return
  // Falls back from the chosen recipient to the record's target user, then to "Ta".
  val name = recipient?.name ?: record.toUser?.name ?: "Ta"
  val scale = remember { Animatable(0.3f) }
  val glow = remember { Animatable(0f) }
  // Keyed on record.id, so the pop-in replays only for a different record, not on recomposition.
  // The glow runs in a child coroutine, so it plays alongside the spring instead of before it.
  LaunchedEffect(record.id) {
    launch { glow.animateTo(1f, tween(durationMillis = 600)) }
    scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 300f))
  }
  val rose = GiftColors.rose
  val gold = GiftColors.gold
  Column(
    Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 14.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Box(
      Modifier.size(150.dp).drawBehind {
        // Reading glow.value inside drawBehind only redraws the circle on each frame and does not
        // recompose.
        val a = glow.value
        drawCircle(
          brush = Brush.radialGradient(
            listOf(
              gold.copy(alpha = a * 0.34f),
              rose.copy(alpha = a * 0.14f),
              Color.Transparent,
            ),
          ),
          radius = size.minDimension / 2,
        )
      },
      contentAlignment = Alignment.Center,
    ) {
      GiftThing(
        record.gift, record.item, 96.dp,
        Modifier.graphicsLayer {
          scaleX = scale.value; scaleY = scale.value
          // Tilt follows the scale: at 0.3 it is (1 - 0.3) * -18 = -12.6°, and at 1 it is 0°. The
          // 0.45 damping overshoots past 1, so the gift briefly tips the other way.
          rotationZ = (1f - scale.value) * -18f
        },
        recipient?.let { Wearer(it.id, it.name, it.avatarUrl) },
      )
    }
    // The item label opens 「 here, and the text below closes it with 」. Both branches must stay
    // paired.
    val what = if (record.item != null) "「${record.item.name}" else
      giftThingLabel(record.kind, record.gift, record.item, record.count)
    Text(what + (if (record.item != null) "」已经送给 " else " 已经送给 ") + name,
      color = colors.text, style = type.title, textAlign = TextAlign.Center,
      modifier = Modifier.padding(top = 4.dp))
    val note = (if (record.item != null) "已经放进 Ta 的装扮里。" else "") +
      "Ta 的" + giftName + " +" + coins(record.amount) + "，礼物会出现在 Ta 的礼物墙上。"
    Text(note, color = colors.muted, style = type.secondary, textAlign = TextAlign.Center,
      modifier = Modifier.padding(top = 6.dp, bottom = 18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      GiftButton("再送一个", Modifier.weight(1f), false, onClick = onSendAnother)
      GiftButton("完成", Modifier.weight(1f), onClick = onDone)
    }
  }
}
