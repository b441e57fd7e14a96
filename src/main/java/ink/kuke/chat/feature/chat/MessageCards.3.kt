package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.feature.gifts.GiftColors
import ink.kuke.chat.feature.gifts.GiftThing
import ink.kuke.chat.feature.gifts.Gifts
import ink.kuke.chat.feature.gifts.Wearer
import ink.kuke.chat.feature.gifts.categoryLabel
import ink.kuke.chat.ui.components.rememberReducedMotion
import ink.kuke.chat.feature.gifts.termLabel
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.ShopRoute
import ink.kuke.chat.ui.theme.KcTheme
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.launch

/* ─── 礼物消息卡 ─────────────────────────────────────────────── */

@Composable
fun GiftCard(meta: GiftMeta) {
    val c = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val reduce = rememberReducedMotion()

    // 只在刚发出（或创建不到 8 秒）时播放入场动画；减弱动效时不播。
    val entering = remember(meta.id) {
        // Decided once per message id, so a recomposition never restarts the entrance. A createdAt
        // that fails to parse counts as not fresh, and abs() lets a timestamp up to 8 seconds in
        // the future also count.
        !reduce && (Gifts.isFresh(meta.id) || run {
            val t = parseInstant(meta.createdAt)
            t != null && Duration.between(t, Instant.now()).abs().seconds < 8
        })
    }

    val ME = Gifts.meId
    // Both sides must be non-null, so a message with no recipient never counts as sent to me, even
    // when meId is null.
    val toMe = meta.toUserId != null && meta.toUserId == ME
    // The same non-null check keeps a null senderId from matching a null meId.
    val senderName = if (meta.senderId != null && meta.senderId == ME) "你"
        else meta.fromName.ifBlank { "有人" }
    val toName = if (toMe) "你" else meta.toName ?: "Ta"

    val ROSE = GiftColors.rose
    val GOLD = GiftColors.gold

    // When not entering, each value starts at its resting value, so the card draws in its final
    // state with no animation. Keying on meta.id resets them if this slot shows another message.
    val enter = remember(meta.id) { Animatable(if (entering) 0f else 1f) }
    val pop = remember(meta.id) { Animatable(if (entering) 0.3f else 1f) }
    val glow = remember(meta.id) { Animatable(if (entering) 0f else 0.47f) }
    val bump = remember(meta.id) { Animatable(if (entering) 0.4f else 1f) }

    if (entering) {
        // The three launched animations run alongside pop, which runs in the effect's own
        // coroutine; all start in the same frame.
        LaunchedEffect(meta.id) {
            launch { enter.animateTo(1f, tween(900, easing = LinearOutSlowInEasing)) }
            launch { glow.animateTo(0.47f, tween(1500, easing = FastOutSlowInEasing)) }
            launch { bump.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 320f)) }
            pop.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 260f))
        }
    }

    val shape = RoundedCornerShape(12.dp)

    // Shadow comes before clip so it is drawn outside the rounded shape; the background, corner
    // glows and border come after clip and stay inside it.
    Column(
        Modifier
            .graphicsLayer {
                alpha = enter.value
                // enter 0 puts the card 6dp lower and 0.5 puts it 3dp lower; it is in place at 1.
                translationY = (1f - enter.value) * 6.dp.toPx()
                // Scale runs from 0.97 at enter 0 to 1.0 at enter 1.
                val s = enter.value * 0.03f + 0.97f
                scaleX = s; scaleY = s
            }
            .width(252.dp)
            // 外框阴影用 ROSE
            .shadow(
                elevation = 2.dp,
                shape = shape,
                ambientColor = ROSE.copy(alpha = 0.3f),
                spotColor = ROSE.copy(alpha = 0.3f),
            )
            .clip(shape)
            .background(c.panel)
            .drawBehind {
                val w = size.width; val h = size.height
                // At the 252dp card width, the rose glow from the top-left corner reaches about
                // 227dp and the gold glow from the bottom-right about 189dp.
                drawRect(Brush.radialGradient(
                    listOf(ROSE.copy(alpha = 0.15f), Color.Transparent),
                    center = Offset.Zero, radius = w * 0.9f))
                drawRect(Brush.radialGradient(
                    listOf(GOLD.copy(alpha = 0.14f), Color.Transparent),
                    center = Offset(w, h), radius = w * 0.75f))
            }
            .border(
                width = 1.dp,
                color = ROSE.copy(alpha = if (toMe) 0.45f else 0.22f),
                shape = shape,
            ),
    ) {
        Column(
            Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 11.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {

            // 标签行：「谁 送给 谁」
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    senderName,
                    style = type.caption, fontWeight = FontWeight.W600,
                    color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Text(" 送给 ", style = type.caption, fontWeight = FontWeight.W600, color = ROSE)
                Text(
                    toName,
                    style = type.caption, fontWeight = FontWeight.W600,
                    color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
            }

            // 主体：左 礼物 + 环境辉光；右 信息列
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(68.dp)
                        .drawBehind {
                            drawCircle(
                                Brush.radialGradient(
                                    0f to GOLD.copy(alpha = (0.55f * glow.value).coerceIn(0f, 1f)),
                                    0.46f to ROSE.copy(alpha = (glow.value * 0.26f).coerceIn(0f, 1f)),
                                    0.7f to Color.Transparent,
                                ),
                                radius = size.minDimension / 2 - 4.dp.toPx(),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    GiftThing(
                        gift = meta.gift, item = meta.item, size = 64.dp,
                        modifier = Modifier.graphicsLayer {
                            scaleX = pop.value; scaleY = pop.value
                            // pop 0.3 starts the gift tilted by -14 degrees. The under-damped
                            // spring overshoots past 1, briefly tilting it the other way before it
                            // settles at 0.
                            rotationZ = (1f - pop.value) * -20f
                        },
                        wearer = meta.toUserId?.let {
                            // A wearer is passed only when there is a recipient id; a missing name
                            // falls back to "Ta".
                            Wearer(it, meta.toName ?: "Ta", meta.toAvatar)
                        },
                    )
                }

                Column(
                    Modifier.padding(start = 12.dp).weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            meta.name,
                            style = type.rowTitle.copy(fontSize = 15.sp), fontWeight = FontWeight.W700,
                            color = c.text, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // The count is shown only for kind "gift" and only when more than one was
                        // sent.
                        if (meta.kind == "gift" && meta.count > 1) {
                            Text(
                                "×${meta.count}",
                                fontStyle = FontStyle.Italic, fontWeight = FontWeight.W800,
                                fontSize = 17.sp,
                                color = ROSE,
                                modifier = Modifier.padding(start = 6.dp).graphicsLayer {
                                    scaleX = bump.value; scaleY = bump.value
                                },
                            )
                        }
                    }
                    meta.item?.let { item ->
                        Text(
                            "${categoryLabel(item.category)} · ${termLabel(item.durationDays)}",
                            style = type.caption, color = c.muted,
                        )
                    }
                    meta.message?.let { msg ->
                        Text(
                            msg,
                            style = type.caption.copy(fontSize = 12.5.sp, lineHeight = 18.sp),
                            color = c.text, maxLines = 3, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(c.text.copy(alpha = 0.05f))
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                        )
                    }
                }
            }
        }

        // 送给我的装扮物品：淡色底 + 上分隔线 + 胶囊"去装扮" → ShopRoute
        if (meta.item != null && toMe) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(ROSE.copy(alpha = 0.06f))
                    .drawBehind {
                        // 上分隔线 1dp ROSE 18%
                        drawLine(
                            color = ROSE.copy(alpha = 0.18f),
                            start = Offset.Zero, end = Offset(size.width, 0f),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                    .padding(start = 12.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fill = true pushes the button to the right edge.
                Text("已经放进你的装扮里", style = type.caption, color = c.muted,
                     modifier = Modifier.weight(1f, fill = true))
                Text(
                    "去装扮",
                    style = type.caption, fontWeight = FontWeight.W600, color = Color.White,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Brush.verticalGradient(listOf(GiftColors.roseHi, ROSE)))
                        .clickable { nav.go(ShopRoute) }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
        }
    }
}
