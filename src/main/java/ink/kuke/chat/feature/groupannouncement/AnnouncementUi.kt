/*
 * Shared Compose pieces for a group screen: pill tags, an image grid and thumbnail, a nickname
 * editing sheet, a toggle row, a divider and a spacer. Each piece reads its colors from the
 * plusInk() tokens, so they share one palette. The nickname sheet is the only piece with its own
 * state. It fills its field from the conversations list, then sends the edited value as a PATCH
 * and refreshes the conversations on success.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.chat.KcSwitch
import ink.kuke.chat.feature.chat.KcTextField
import ink.kuke.chat.feature.chat.SheetForm
import ink.kuke.chat.feature.chat.asArr
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.l
import ink.kuke.chat.feature.chat.s
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.PlusButton
import ink.kuke.chat.feature.groupplus.plusInk
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Draws a one-line pill label in one of three styles. Selected is filled with ink and uses onInk
 * text. Subtle is filled with wash2 and uses sub text. Otherwise it is a 1dp outline with ink
 * text.
 */
@Composable
internal fun AnnTag(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    subtle: Boolean = false,
) {
    val tokens = plusInk()
    val shape = RoundedCornerShape(50)
    // Selected is tested first, so passing selected and subtle together gives the filled ink
    // style.
    val background = when {
        selected -> Modifier.background(tokens.ink)
        subtle -> Modifier.background(tokens.wash2)
        else -> Modifier.border(1.dp, tokens.lineStrong, shape)
    }
    // Clip comes before the background so the fill follows the pill shape, and padding comes last
    // so the text sits inside the fill.
    Text(
        text = text,
        modifier = modifier
            .clip(shape)
            .then(background)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = if (selected) tokens.onInk else if (subtle) tokens.sub else tokens.ink,
        fontSize = 11.sp,
        fontWeight = FontWeight.W600,
        lineHeight = 14.sp,
        maxLines = 1,
    )
}

@Composable
internal fun AnnouncementImageGrid(
    images: List<AnnouncementImage>,
    modifier: Modifier = Modifier,
    onOpen: (Int) -> Unit,
) {
    // An empty list draws nothing at all.
    if (images.isEmpty()) return
    val tokens = plusInk()
    // A single image fills the width at 220dp tall and loads the full url, while the grid below
    // loads the smaller preview.
    if (images.size == 1) {
        AsyncImage(
            model = Endpoints.absolute(images[0].url),
            contentDescription = "公告图片",
            modifier = modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(tokens.wash)
                .clickable { onOpen(0) },
            contentScale = ContentScale.Crop,
        )
        return
    }
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val gap = 6.dp
        // Three cells and two gaps fill the width exactly; with a maxWidth of 300dp each cell is
        // (300 - 12) / 3 = 96dp square.
        val cell = (maxWidth - gap * 2) / 3
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            // Images are laid out three per row, so with seven images the last row holds one cell,
            // aligned to the start.
            images.chunked(3).forEachIndexed { rowIndex, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    row.forEachIndexed { column, image ->
                        val index = rowIndex * 3 + column
                        // The flat index is rebuilt from row and column, so row 1, column 2 gives
                        // 1 * 3 + 2 = 5, the same position as in images; the description shows it
                        // 1-based.
                        AsyncImage(
                            model = Endpoints.absolute(image.preview),
                            contentDescription = "公告图片 ${index + 1}",
                            modifier = Modifier
                                .size(cell)
                                .clip(RoundedCornerShape(10.dp))
                                .background(tokens.wash)
                                .clickable { onOpen(index) },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun AnnouncementThumb(
    url: String?,
    count: Int,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val tokens = plusInk()
    // When Endpoints.absolute gives null for the url, the composable returns before drawing, so no
    // empty box takes up space.
    val model = Endpoints.absolute(url) ?: return
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(10.dp))
            .background(tokens.wash),
        contentAlignment = Alignment.TopStart,
    ) {
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier.size(size),
            contentScale = ContentScale.Crop,
        )
        // The count badge shows only for more than one image, so a count of 4 draws "4 张" in the
        // bottom-end corner.
        if (count > 1) {
            // The first padding keeps the badge 4dp from the edge, and the second pads the text
            // inside the dark rounded pill.
            Text(
                text = "$count 张",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.W600,
                lineHeight = 12.sp,
            )
        }
    }
}

@Composable
internal fun NicknameSheet(
    graph: AppGraph,
    conversationId: Long,
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
) {
    val tokens = plusInk()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // text holds the field value, touched records that the user typed, and busy blocks a second
    // save while one is running.
    var text by remember { mutableStateOf("") }
    var touched by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Prefill with the current nickname unless the user has already edited the field.
    LaunchedEffect(conversationId) {
        // Any failure in the fetch or parse is swallowed, leaving the field unchanged. The current
        // nickname is my_nickname on the row whose id matches conversationId. A missing row or
        // field yields null, so nothing is written.
        runCatching {
            val rows = graph.api.get("/conversations").asArr().orEmpty()
            rows.asSequence()
                .mapNotNull { it.asObj() }
                .firstOrNull { row -> row.l("id") == conversationId }
                ?.s("my_nickname")
        }.getOrNull()?.let { nickname ->
            if (!touched) {
                // Skipped once the user has typed, so a slow fetch cannot overwrite their edit.
                text = nickname
            }
        }
    }

    KcSheet(onDismiss, "修改群昵称") {
        SheetForm {
            Text(
                "群昵称只在这个群里显示",
                color = tokens.sub,
                fontSize = 13.sp,
            )
            // An edit that would make the text longer than 20 characters is dropped whole rather
            // than cut short, so an oversized paste leaves the old text.
            KcTextField(
                text,
                onChange = {
                    if (it.length <= 20) {
                        text = it
                        touched = true
                    }
                },
                placeholder = "输入你在本群的昵称",
            )
            PlusButton(
                text = if (busy) "保存中…" else "保存",
                onClick = {
                    busy = true
                    scope.launch {
                        runCatching {
                            // The value is trimmed before sending, so a name of only spaces goes
                            // out as an empty string.
                            graph.api.patch(
                                "/conversations/$conversationId/members/me/settings",
                                buildJsonObject { put("nickname", text.trim()) },
                            )
                        }.onSuccess {
                            // Success runs in a fixed order: refresh the conversations, toast,
                            // tell the caller through onSaved, and then close the sheet.
                            graph.conversations.refreshSoon(0L)
                            context.toast("群昵称已修改")
                            onSaved()
                            onDismiss()
                        }.onFailure { context.toast(userMessage(it)) }
                        // busy is cleared after both success and failure, so after an error the
                        // button works again for a retry.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
        }
    }
}

/**
 * Clicking anywhere on the row calls onChange with the opposite of checked, and the switch passes
 * its own changes to the same callback.
 */
@Composable
internal fun AnnSwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val tokens = plusInk()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(horizontal = 20.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take the leftover width and wrap, so the switch keeps its size
        // at the end of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
        ) {
            Text(
                title,
                color = tokens.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.W500,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    modifier = Modifier.padding(top = 2.dp),
                    color = tokens.sub,
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                )
            }
        }
        KcSwitch(checked = checked, onChange = onChange)
    }
}

@Composable
internal fun AnnDivider(modifier: Modifier = Modifier) {
    // Padding is applied before height and background, so the 1dp line is inset 20dp on each side
    // instead of spanning the full width.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .height(1.dp)
            .background(plusInk().line),
    )
}

@Composable
internal fun AnnSpacer(width: Dp) {
    // A horizontal gap of the given width with no height, for use inside rows.
    Box(modifier = Modifier.width(width))
}
