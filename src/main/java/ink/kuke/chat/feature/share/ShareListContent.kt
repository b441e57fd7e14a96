/*
 * Builds the share sheet's scrolling list and the controls around it. A LazyListScope extension
 * stacks keyed items: payload preview, search field, selected-target strip, recent and friend
 * rows, and a tail. The file also holds the preview card, the pill search field, the chosen strip,
 * section labels, the animated selection mark and the bottom send bar. All of them read and write
 * the same ShareModel (query, selected, note, sending, canSend), so typing, toggling a target or
 * sending recomposes the list and the bar together. Colors come from plusInk() and text styles
 * from KcTheme.type.
 */
package ink.kuke.chat.feature.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ink.kuke.chat.core.model.Conversation
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.groupplus.PlusButton
import ink.kuke.chat.feature.groupplus.PlusInk
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KcType
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ink.kuke.chat.feature.groupfiles.fileIcon
import ink.kuke.chat.feature.groupplus.formatBytes
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding

/**
 * List content of the share screen: preview, search, chosen targets, recent chats
 * (or a hint when there are none), friends when present, and a tail item.
 */
internal fun LazyListScope.shareListContent(
    model: ShareModel,
    recent: List<ShareTarget>,
    friends: List<ShareTarget>,
    payload: SharePayload,
    query: String,
    type: KcType,
    ink: PlusInk,
    loadedState: State<Boolean>,
    conversationsState: State<List<Conversation>>,
) {
    // Every item in this list needs a unique key, because Compose throws on a duplicate key in one
    // lazy list. Target rows use ShareTarget.key, which must not clash with the fixed keys here or
    // with the "hint" and "spin" items that ShareScreen appends after this call. A recent and a
    // friend row with the same target key would also clash, so ShareScreen removes friends who
    // already have a direct chat.
    item(key = "preview") { PreviewCard(payload) }
    // The field shows model.query and writes each edit straight back to it. ShareScreen trims that
    // same value to refilter recents and friends, so every keystroke rebuilds both lists.
    item(key = "search") { SearchField(model.query) { model.query = it } }
    // The chosen item exists only while something is selected. Removing the last selection drops
    // the item and its key from the list.
    if (model.selected.isNotEmpty()) {
        item(key = "chosen") { ChosenStripItem(model)(this) }
    }
    item(key = "h-recent") { recentChatsHeader() }
    // The empty-state item depends only on the already-filtered recent list. It therefore also
    // appears when a search matches no conversations, not only when there are none at all.
    if (recent.isEmpty()) {
        item(key = "e-recent") { EmptyStateItem(query, type, ink, loadedState, conversationsState)(this) }
    }
    // Recent and friend rows both render through TargetRow with the same model, so a tap in either
    // section updates one shared selection.
    items(recent, key = { it.key }) { target -> TargetRow(model, target) }
    // The friends header and rows are added together, so an empty friend list leaves no orphan
    // header.
    if (friends.isNotEmpty()) {
        item(key = "h-friends") { friendsHeader() }
        items(friends, key = { it.key }) { target -> TargetRow(model, target) }
    }
    item(key = "tail") { listTailSpacer() }
}

/**
 * Centered fallback for a share that yielded nothing usable. It shows a title, a line saying the
 * share had no text, image or file or failed to read, and a non-primary close button that calls
 * onClose.
 */
@Composable
private fun EmptyShare(onClose: () -> Unit, modifier: Modifier = Modifier) {
    val ink = plusInk()
    Column(
        modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("没有可以分享的内容", color = ink.ink, style = KcTheme.type.title)
        Text(
            "这次分享里没有文字、图片或文件，或者读取失败了。回到原应用重新分享试试。",
            color = ink.sub,
            style = KcTheme.type.secondary,
            modifier = Modifier.padding(top = 8.dp),
        )
        // The close button has a fixed 160dp width so it does not stretch to the column's full
        // width.
        PlusButton("关闭", onClose, modifier = Modifier.padding(top = 24.dp).width(160.dp), primary = false)
    }
}

// Draws the preview card for a share payload: its summary, text, link host,
// image thumbnails and attached files, followed by notes about what gets sent.
@Composable
private fun PreviewCard(payload: SharePayload) {
    val p = plusInk()
    val t = KcTheme.type
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(top = 4.dp, bottom = 12.dp),
    ) {
        // Modifier order matters here. Clipping before background keeps the wash inside the 18dp
        // rounded corners, the border is drawn with the same shape, and the padding comes last so
        // content sits inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(p.wash)
                .border(1.dp, p.line, RoundedCornerShape(18.dp))
                .padding(16.dp),
        ) {
            // The payload's own summary() is the card's caption heading, shown above every content
            // block.
            Text(
                payload.summary(),
                style = t.caption,
                color = p.faint,
                fontWeight = FontWeight.W500,
                letterSpacing = 0.02.em,
            )

            // The text block is shown only when hasText is set. It is capped at four lines with an
            // ellipsis, which limits only this preview; the sent length is reported separately by
            // the textTruncated note.
            if (payload.hasText) {
                Text(
                    payload.text,
                    style = t.body,
                    color = p.ink,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // 链接预览：只在客户端展示域名，不抓取网页
                payload.firstLink()?.let { url ->
                    val host = runCatching { Uri.parse(url).host }.getOrNull()?.removePrefix("www.")
                    if (!host.isNullOrBlank()) {
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.padding(top = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            KcIcon(KcIcons.link, tint = p.sub, size = 13.dp)
                            Text(
                                host,
                                style = t.caption,
                                color = p.sub,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(start = 6.dp),
                            )
                        }
                    }
                }
            }

            if (payload.images.isNotEmpty()) {
                // 58dp 圆角方格，超量的合进最后一格的 +N 遮罩
                val shown = payload.images.take(5)
                // At most five tiles are drawn. For example, 8 images give shown = 5 and more = 3,
                // so the fifth tile carries "+3". With five or fewer images, more is 0 and no
                // overlay appears.
                val more = payload.images.size - shown.size
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    shown.forEachIndexed { i, atch ->
                        Box(
                            modifier = Modifier
                                .size(58.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(p.wash2)
                                .border(0.5.dp, p.line, RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Crop fills the 58dp square however the image is proportioned. The
                            // attachment name serves as the content description.
                            AsyncImage(
                                model = atch.uri,
                                contentDescription = atch.name,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                            // The dark overlay goes only on the last shown tile and only when
                            // images were left out. It is declared after the image in the same
                            // Box, so it draws on top.
                            if (i == shown.lastIndex && more > 0) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(Color.Black.copy(alpha = 0.45f)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "+$more",
                                        color = Color.White,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.W600,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            if (payload.files.isNotEmpty()) {
                // 行样式：36 图标块 + 名 + 大小
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.padding(top = 12.dp),
                ) {
                    // At most three file rows are drawn. Any further files are reported only by
                    // the count line below.
                    payload.files.take(3).forEach { atch ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(p.wash2),
                                contentAlignment = Alignment.Center,
                            ) {
                                KcIcon(
                                    fileIcon(atch.name, atch.mime),
                                    tint = p.ink,
                                    size = 18.dp,
                                )
                            }
                            // weight(1f) gives the name column the width left after the icon
                            // block, so a long name ellipsizes instead of pushing the row wider.
                            Column(
                                modifier = Modifier
                                    .padding(start = 12.dp)
                                    .weight(1f),
                            ) {
                                Text(
                                    atch.name,
                                    style = t.secondary,
                                    color = p.ink,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // A negative size means the size is unknown and shows a fallback
                                // label. Zero and above go through formatBytes. The "tnum" feature
                                // gives digits equal width so sizes line up.
                                Text(
                                    if (atch.size >= 0) formatBytes(atch.size) else "未知大小",
                                    style = t.caption.copy(
                                        fontFeatureSettings = "tnum",
                                    ),
                                    color = p.faint,
                                )
                            }
                        }
                    }
                    if (payload.files.size > 3) {
                        Text(
                            "还有 ${payload.files.size - 3} 个",
                            style = t.caption,
                            color = p.faint,
                        )
                    }
                }
            }
        }

        // 卡片下方的提示
        val notes = buildList {
            // Notes are collected in a fixed order: files, text truncation, skipped items. Each is
            // added independently, and when none apply the list is empty and nothing is drawn
            // below the card.
            if (payload.files.isNotEmpty()) add("视频和文件会发到群文件；私聊暂时只能发送文字和图片")
            if (payload.textTruncated) add("文字超过 2000 字，只发送前 2000 字")
            // The message includes how many inputs were skipped, e.g. two skipped items produce a
            // note with the number 2.
            if (payload.skipped.isNotEmpty()) add("有 ${payload.skipped.size} 项读不到或不支持，已跳过")
        }
        notes.forEach { note ->
            Text(
                note,
                style = t.caption,
                color = p.sub,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            )
        }
    }
}

/** Ink-styled search field. */
@Composable
private fun SearchField(value: String, onChange: (String) -> Unit) {
    val ink = plusInk()
    // The outer padding sits outside the pill and the inner padding inside it.
    // RoundedCornerShape(50) rounds each end by half the 42dp height, which makes the pill shape.
    Row(
        modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 4.dp)
            .fillMaxWidth()
            .height(42.dp)
            .clip(RoundedCornerShape(50))
            .background(ink.wash2)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcIcon(KcIcons.search, tint = ink.faint, size = 16.dp)
        Box(modifier = Modifier.padding(start = 8.dp).weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits in the same Box under the text field and exists only while the
            // value is empty, so it vanishes on the first character.
            if (value.isEmpty()) {
                Text("搜索聊天、好友", color = ink.faint, style = KcTheme.type.secondary)
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = KcTheme.type.secondary.copy(color = ink.ink),
                singleLine = true,
                cursorBrush = SolidColor(ink.ink),
            )
        }
        // The clear button appears only when there is text. It sends "" through the same onChange,
        // so the reset goes through the caller's update path (in this list, model.query).
        if (value.isNotEmpty()) {
            Box(
                modifier = Modifier.size(28.dp).clip(CircleShape).clickable { onChange("") },
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.close, tint = ink.faint, size = 14.dp, contentDescription = "清空")
            }
        }
    }
}

/** The strip of currently selected targets. */
@Composable
internal fun ChosenStrip(model: ShareModel) {
    val ink = plusInk()
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The set is copied into a list on each composition for LazyRow. Keying tiles by target
        // key keeps each tile's identity when an earlier one is removed.
        val list = model.selected.toList()
        items(list, key = { it.key }) { picked ->
            Column(
                modifier = Modifier.width(48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Tapping a tile passes that target to model.toggle, the same call the preselect
                // logic uses to change the selection.
                Box(
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(ink.wash2).clickable { model.toggle(picked) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar letter is the name's first character. An empty name falls back to
                    // a middle dot so the circle is never blank.
                    Text(picked.name.take(1).ifEmpty { "·" }, fontWeight = FontWeight.W600, style = KcTheme.type.body)
                }
                Text(
                    picked.name,
                    modifier = Modifier.padding(top = 4.dp),
                    color = ink.faint,
                    style = KcTheme.type.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Caption group label for a share-sheet section. */
@Composable
internal fun SectionLabel(text: String) {
    val ink = plusInk()
    // The padding is asymmetric, with more space above than below, so the label sits closer to the
    // rows it heads.
    Text(
        text,
        modifier = Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 6.dp),
        color = ink.faint,
        style = KcTheme.type.caption,
        fontWeight = FontWeight.W500,
        letterSpacing = 0.04.em,
    )
}

// The selection mark: a small ringed circle whose filled check scales with the selected state.
@Composable
internal fun SelectMark(on: Boolean, modifier: Modifier = Modifier) {
    val ink = plusInk()
    // The target is 1 when on and 0.6 when off. The spring's 0.5 damping ratio lets the scale
    // overshoot, so switching on makes the fill pop from 0.6 past 1 and settle back.
    val fill by animateFloatAsState(
        targetValue = if (on) 1f else 0.6f, label = "mark",
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 800f),
    )
    Box(modifier.size(22.dp), contentAlignment = Alignment.Center) {
        // The ring is drawn in every state. The filled disc exists only while on, so it disappears
        // at once when turned off, without shrinking.
        Box(Modifier.fillMaxSize().clip(CircleShape).border(1.5.dp, ink.lineStrong, CircleShape))
        if (on) {
            // graphicsLayer scales the disc around its center without changing layout, so the 22dp
            // box and the ring stay put.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { scaleX = fill; scaleY = fill }
                    .clip(CircleShape)
                    .background(ink.ink),
                contentAlignment = Alignment.Center,
            ) { KcIcon(KcIcons.check, ink.onInk, size = 13.dp) }
        }
    }
}

/**
 * Bottom bar with an optional note field and the send button. The note is stored in model.note,
 * the label reflects model.sending and the selection count, and pressing the button hands onSent
 * to model.send.
 */
@Composable
internal fun SendBar(model: ShareModel, onSent: (ShareOutcome) -> Unit) {
    val ink = plusInk(); val type = KcTheme.type
    // The background is applied before imePadding and navigationBarsPadding, so the panel color
    // also fills the inset area under the bar and the bar rises above the keyboard.
    Column(
        Modifier
            .fillMaxWidth()
            .background(KcTheme.colors.panel)
            .imePadding()
            .navigationBarsPadding(),
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(ink.line))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 46.dp)
                    .clip(RoundedCornerShape(23.dp))
                    .background(ink.wash2)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (model.note.isEmpty()) {
                    Text("留言（可选）", style = type.secondary, color = ink.faint)
                }
                // An edit that would make the note longer than 500 characters is rejected
                // entirely. A paste that overshoots leaves the previous note unchanged rather than
                // cutting it.
                BasicTextField(
                    value = model.note,
                    onValueChange = { if (it.length <= 500) model.note = it },
                    textStyle = type.secondary.copy(color = ink.ink),
                    cursorBrush = SolidColor(ink.ink),
                    maxLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            val n = model.selected.size
            // The sending state takes priority over the count. For example, 3 selected shows the
            // count form with 3, while 0 or 1 shows the plain label.
            val label = when { model.sending -> "准备中…"; n > 1 -> "发送（$n）"; else -> "发送" }
            // Whether the button is enabled comes only from model.canSend. The outcome reaches the
            // caller through onSent, which is passed into model.send.
            PlusButton(label, { model.send(onSent) }, Modifier.padding(start = 10.dp), enabled = model.canSend)
        }
        // The hint expands in only while nothing is selected and collapses after the first pick.
        AnimatedVisibility(
            model.selected.isEmpty(),
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            Text(
                "选择要发送的聊天，可以多选",
                modifier = Modifier.padding(start = 20.dp, bottom = 10.dp),
                style = type.caption,
                color = ink.faint,
            )
        }
    }
}
