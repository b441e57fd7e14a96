/*
 * Renders read-only report evidence in Compose: either a chat transcript around the reported
 * message or the reported user's public post, with images and voice clips inline. CaseEvidence
 * picks the mode, then sends each message through MessageBody, which hands off to EvidenceVoice
 * and EvidenceImage. One viewer state in CaseEvidence is shared by every image click, so only one
 * ImageViewer is shown at a time. EvidenceVoice holds no audio itself; it reads and drives the
 * shared VoicePlayer object through a per-message key. BlockTitle is a standalone section header.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.feature.chat.VoicePlayer
import ink.kuke.chat.feature.feed.ImageViewer
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.math.abs

/**
 * 证据浏览：把举报涉及的聊天消息渲染成一段只读对话，或渲染被举报人的公开动态。
 *
 * [CaseMessage.isTarget]（被举报目标）用 danger 色描边 + 半透明底强高亮；被举报人的其余发言
 * 用更淡的底与细描边；其余上下文消息用普通面板底。
 * |offset| 超过 [maxOffset] 的上下文默认折叠为「展开更多上下文（N 条）」。
 */
@Composable
fun CaseEvidence(
    kind: String,
    messages: List<CaseMessage>,
    post: CasePost?,
    maxOffset: Int,
    modifier: Modifier = Modifier,
) {
    // Every block below reads its colours from this one palette snapshot.
    val k = KcTheme.colors
    // 消息条数或动态变化时重新折叠
    var expanded by remember(messages.size, post) { mutableStateOf(false) }

    // 整段证据共用一个图片查看器
    var viewer by remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    // The viewer is composed ahead of the Column, so a single viewer serves every message and the
    // post card; a click elsewhere just replaces the pair of list and index.
    viewer?.let { (urls, start) ->
        ImageViewer(urls, start) { viewer = null }
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chat mode wins unless kind is "post" or there is a post with no messages. The post card
        // only shows when chat mode is not chosen, and with kind "post" and no post nothing
        // renders at all.
        when {
            // 聊天证据：逐条渲染消息
            kind != "post" && (post == null || messages.isNotEmpty()) -> {
                // 未展开时折叠远端上下文，只露近端；展开则含全部
                val farCount = messages.count { it.offset?.let { o -> abs(o) > maxOffset } == true }
                // When nothing is far, the original list is reused without filtering.
                val visible = if (expanded || farCount == 0) messages
                else messages.filterNot { it.offset?.let { o -> abs(o) > maxOffset } == true }

                // The expand link appears only while something is hidden. Once expanded there is
                // no collapse control; only the remember keys above reset it.
                if (!expanded && farCount > 0) {
                    Text(
                        "展开更多上下文（$farCount 条）",
                        color = k.accent,
                        style = KcTheme.type.secondary,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { expanded = true }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    )
                }

                // Messages are drawn in list order, so far context hidden from the middle of the
                // list closes up without any marker.
                visible.forEach { m ->
                    val target = m.isTarget
                    // This flag is true only for non-target lines whose speaker is exactly "被举报人";
                    // a target line from the same speaker gets the stronger target styling
                    // instead.
                    val reporter = !target && m.speaker == "被举报人"
                    // Target beats the flag, which beats plain context, so each message gets
                    // exactly one of three tints.
                    val bg = when {
                        target -> k.danger.copy(alpha = 0.08f) // 目标消息：danger 色半透明底
                        reporter -> k.danger.copy(alpha = 0.03f)
                        else -> k.panel
                    }
                    // The borders follow the same three-way precedence as the background, with
                    // Modifier as the no-op for plain context.
                    val border = when {
                        target -> Modifier.border(1.5.dp, k.danger.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                        reporter -> Modifier.border(1.dp, k.danger.copy(alpha = 0.22f), RoundedCornerShape(14.dp))
                        else -> Modifier
                    }
                    // Background is applied after clip and before the border, so the tint stays
                    // inside the rounded corners and the stroke sits on top of it.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(bg)
                            .then(border)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                buildString {
                                    append(m.speaker)
                                    // Only the target is labelled; other lines from the reported
                                    // speaker show just the name, though in danger colour.
                                    if (target) append(" · 被举报")
                                },
                                color = if (target || reporter) k.danger else k.muted,
                                fontWeight = FontWeight.W600,
                                style = KcTheme.type.caption,
                            )
                        }
                        // Bold text goes only to non-target lines from the reported speaker,
                        // because the target's own flag is not passed here. Image clicks from any
                        // message write to the shared viewer.
                        MessageBody(m, reported = reporter) { urls, idx -> viewer = urls to idx }
                    }
                }
            }

            // 被举报人动态：单块加粗强高亮卡片
            post != null -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(k.panel)
                    .border(1.5.dp, k.danger.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This header is fixed text and does not depend on kind.
                Text("被举报人 · 公开动态", color = k.danger, fontWeight = FontWeight.W600, style = KcTheme.type.caption)
                // A null content shows a fixed hidden-content notice, so the card always has a
                // body line.
                Text(post.content ?: "（内容已不可见）", color = k.text, style = KcTheme.type.body)
                // Each image opens the viewer at its own index within the post's full image list.
                post.imageUrls.forEachIndexed { i, u ->
                    EvidenceImage(u) { viewer = post.imageUrls to i }
                }
            }
        }
    }
}

/**
 * 一条消息的渲染：按类型展开文字 / 语音条 / 图片，无正文（撤回等）时给明确提示而非空气泡。
 *
 * [reported] 为 true（被举报人的发言）时正文加粗。
 * 图片（image 消息的正文与 images 数组）逐张渲染，点击交给 [onImageClick] 打开查看器。
 */
@Composable
private fun MessageBody(
    m: CaseMessage,
    reported: Boolean = false,
    onImageClick: (urls: List<String>, index: Int) -> Unit,
) {
    val k = KcTheme.colors
    // Blank content is treated as absent, so whitespace-only text falls through to the
    // removed-message notice.
    val content = m.content?.takeIf { it.isNotBlank() }
    // For any type except image and voice, content is shown as text. Unknown types therefore
    // render as text too.
    val text = content.takeIf { m.type != "image" && m.type != "voice" }
    val voice = content?.takeIf { m.type == "voice" }
    // For an image message the content URL comes first, followed by the images array. Viewer
    // indexes match this combined list.
    val images = buildList {
        if (m.type == "image" && content != null) add(content)
        addAll(m.images)
    }

    // 既无可见正文也无图（常见于已撤回/删除的消息）→ 显式提示，避免出现什么都看不见的空气泡
    if (text == null && voice == null && images.isEmpty()) {
        Text("这条消息已被撤回或删除", color = k.subtle, style = KcTheme.type.body)
        return
    }

    // 语音条的播放键由消息 offset 与地址组成
    voice?.let { EvidenceVoice("jury-voice:${m.offset}:$it", it) }
    // Voice and text are exclusive by type, but images can follow either one.
    text?.let {
        Text(it, color = k.text, fontWeight = if (reported) FontWeight.W600 else null, style = KcTheme.type.body)
    }
    images.forEachIndexed { i, u ->
        EvidenceImage(u) { onImageClick(images, i) }
    }
}

/**
 * 语音证据条：播放键、可点按 / 拖动定位的进度条与时长读数，播放统一走 [VoicePlayer]。
 */
@Composable
private fun EvidenceVoice(key: String, url: String) {
    val k = KcTheme.colors
    // Active means this key is the player's current clip, whether or not it is sounding; playing
    // alone picks the pause or play icon.
    val active = VoicePlayer.playingId == key
    val playing = VoicePlayer.isPlaying(key)
    // 播放过一次后记住时长，停止后仍可显示
    val cached = remember(key) { mutableLongStateOf(0L) }
    // The effect reruns when activity or the player's duration changes, and copies only positive
    // durations while this clip is current.
    LaunchedEffect(active, VoicePlayer.durationMs) {
        if (active && VoicePlayer.durationMs > 0L) cached.longValue = VoicePlayer.durationMs
    }
    // 播放位置（秒）：用 derivedStateOf 收窄读态，只在秒数变化时才更新
    val posFor = remember(key) {
        // Integer division by 1000 means readers see a new value only once per whole second; for
        // example 12,345 ms and 12,999 ms both give 12.
        derivedStateOf { if (VoicePlayer.playingId == key) VoicePlayer.positionMs / 1000 else 0L }
    }
    // Leaving composition or changing the key stops this key's playback if it still plays.
    DisposableEffect(key) { JuryEvidenceVoiceDispose(key) }

    // 拖动中的进度；松手才真正 seek
    var dragFrac by remember(key) { mutableStateOf<Float?>(null) }

    // 按钮 = fill、图标 = onFill、轨道 = 半透明 text
    val brand = k.fill
    // Icons are drawn in onFill over the fill-coloured button, while the track uses the text
    // colour at low alpha.
    val onBrand = k.onFill
    val track = k.text.copy(alpha = 0.14f)

    Row(
        modifier = Modifier
            .width(260.dp)
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(k.panelMuted)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 圆钮：实心圆 + 播放/暂停图标
        Canvas(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable { VoicePlayer.toggle(key, url) },
        ) {
            drawCircle(brand)
            // Shapes are laid out on a 32-unit grid scaled to the actual canvas, so the icon keeps
            // its shape if the button size changes.
            val u = size.minDimension / 32f
            if (playing) {
                // 暂停：两道竖条
                drawRoundRect(
                    onBrand,
                    topLeft = Offset(11.6f * u, 10.5f * u),
                    size = Size(3.4f * u, 11f * u),
                    cornerRadius = CornerRadius(1.4f * u),
                )
                drawRoundRect(
                    onBrand,
                    topLeft = Offset(17f * u, 10.5f * u),
                    size = Size(3.4f * u, 11f * u),
                    cornerRadius = CornerRadius(1.4f * u),
                )
            } else {
                // 播放三角
                val p = Path().apply {
                    moveTo(12.6f * u, 10.6f * u); lineTo(21.6f * u, 16f * u)
                    lineTo(12.6f * u, 21.4f * u); close()
                }
                drawPath(p, onBrand)
            }
        }
        // 进度轨道：可点可拖定位
        Canvas(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp)
                .height(24.dp)
                .pointerInput(key, url) {
                    // The tap fraction is the x position over the width. The width floor of 1
                    // keeps the division defined before layout gives the track a size.
                    detectTapGestures { o -> VoicePlayer.seek(key, url, o.x / size.width.coerceAtLeast(1)) }
                }
                .pointerInput(key, url) {
                    // Dragging only moves the preview fraction; one seek is sent when the finger
                    // lifts, and a cancelled drag sends none.
                    detectHorizontalDragGestures(
                        onDragStart = { o -> dragFrac = (o.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f) },
                        onDragEnd = {
                            dragFrac?.let { VoicePlayer.seek(key, url, it) }
                            dragFrac = null
                        },
                        onDragCancel = { dragFrac = null },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            dragFrac = (change.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                        },
                    )
                },
        ) {
            // The track is a 4 dp bar centred vertically in the 24 dp canvas, with fully rounded
            // ends.
            val h = 4.dp.toPx()
            val y = (size.height - h) / 2
            val cr = CornerRadius(h / 2, h / 2)
            drawRoundRect(track, topLeft = Offset(0f, y), size = Size(size.width, h), cornerRadius = cr)
            // The drag preview takes priority, then live progress when this clip is current,
            // otherwise empty.
            val frac = dragFrac ?: if (VoicePlayer.playingId == key) VoicePlayer.progress else 0f
            if (frac > 0f) drawRoundRect(
                brand, topLeft = Offset(0f, y),
                size = Size(size.width * frac, h), cornerRadius = cr,
            )
            // 游标：仅在拖动中或本条在播放时显示
            if (dragFrac != null || VoicePlayer.playingId == key) drawCircle(
                color = brand, radius = 5.dp.toPx(),
                center = Offset((size.width * frac).coerceIn(5.dp.toPx(), size.width - 5.dp.toPx()), size.height / 2),
            )
        }
        // 读数：拖动中显示拖到的位置 / 总时长
        val shownDur = if (active && VoicePlayer.durationMs > 0L) VoicePlayer.durationMs else cached.longValue
        val frac = dragFrac
        // The branches are checked in order. Dragging to 0.5 of a 64,000 ms clip shows "0:32 /
        // 1:04". A current clip with no duration yet shows the loading text, and an idle clip
        // shows just its cached length.
        val dur = when {
            frac != null && shownDur > 0L -> "${clock((shownDur * frac / 1000f).toLong())} / ${clock(shownDur / 1000)}"
            active && VoicePlayer.durationMs > 0L -> "${clock(posFor.value)} / ${clock(VoicePlayer.durationMs / 1000)}"
            active -> "加载中…"
            cached.longValue > 0L -> clock(cached.longValue / 1000)
            else -> "语音"
        }
        Text(
            dur,
            color = k.muted,
            style = KcTheme.type.caption.copy(fontFeatureSettings = "tnum"),
            modifier = Modifier.padding(end = 8.dp),
        )
    }
}

/**
 * Whole seconds become minutes and zero-padded seconds; for example 125 gives "2:05". Minutes are
 * not wrapped into hours.
 */
private fun clock(s: Long): String = "%d:%02d".format(s / 60, s % 60)

/**
 * 证据图片：全宽固定高度、完整显示，点击交给调用方打开查看器；地址无效时显示占位。
 */
@Composable
private fun EvidenceImage(url: String?, onClick: () -> Unit) {
    val k = KcTheme.colors
    // A null result from Endpoints.absolute selects the fixed-size placeholder; anything else is
    // handed to Coil.
    val abs = Endpoints.absolute(url)
    if (abs == null) {
        Box(
            modifier = Modifier
                .size(160.dp, 80.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(k.panelMuted),
            contentAlignment = Alignment.Center,
        ) {
            Text("图片", color = k.subtle, style = KcTheme.type.caption)
        }
    } else {
        // The 180 dp height is fixed and Fit letterboxes inside it, so tall and wide screenshots
        // take the same space in the list.
        AsyncImage(
            model = abs,
            contentDescription = "证据图片",
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(k.panelMuted)
                .clickable(onClick = onClick),
            contentScale = ContentScale.Fit, // 不裁切——完整呈现被举报截图
        )
    }
}

/** 块标题：组标题 + 可选的右侧 caption */
@Composable
fun BlockTitle(title: String, trailing: String? = null, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes all leftover width, which pushes the optional caption to the right edge.
        Text(title, Modifier.weight(1f), color = KcTheme.colors.muted, style = KcTheme.type.group)
        trailing?.let {
            Text(it, color = KcTheme.colors.subtle, style = KcTheme.type.caption)
        }
    }
}
