package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ink.kuke.chat.feature.settings.Pill
import ink.kuke.chat.feature.settings.SecondaryButton
import ink.kuke.chat.feature.settings.CenterText as SettingsCenterText
import ink.kuke.chat.feature.settings.PrimaryButton as SettingsPrimaryButton
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

// Small widgets shared by the task, bot and jury screens.

/** The feed's [ink.kuke.chat.feature.feed.asItems] as a [JsonArray], for callers that decode it as one list. */
fun asItems(element: JsonElement): JsonArray = JsonArray(ink.kuke.chat.feature.feed.asItems(element))

/** Filled button: settings' [SettingsPrimaryButton] in [color] (default the fill colour), which keeps its onFill label; other colours take white. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color? = null,
) {
    val label = if (color == null || color == KcTheme.colors.fill) null else Color.White
    SettingsPrimaryButton(text, onClick, modifier, enabled, containerColor = color, contentColor = label)
}

/** Grey button for secondary actions: settings' [SecondaryButton]; [danger] paints the label red. */
@Composable
fun SoftButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
) = SecondaryButton(text, onClick, modifier, enabled, danger)

/** Small label: settings' [Pill], [color] text on a 14% tint, or white on solid [color] when [filled]. */
@Composable
fun Tag(text: String, color: Color, modifier: Modifier = Modifier, filled: Boolean = false) =
    Pill(text, color, modifier, selected = filled)

/** Rounded panel-coloured card. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(KcTheme.colors.panel),
        content = content,
    )
}

/** Grey text centred in the space it is given: settings' [SettingsCenterText]. */
@Composable
fun CenterText(text: String, modifier: Modifier = Modifier) = SettingsCenterText(text, modifier)

/** A failed load: the message and a retry button under it. */
@Composable
fun ErrorBlock(text: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text, color = KcTheme.colors.muted, style = KcTheme.type.secondary, textAlign = TextAlign.Center)
        SoftButton("重试", onRetry)
    }
}

/** Group title with an optional grey [hint] after it. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier, hint: String? = null) {
    Row(modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.Bottom) {
        Text(text, Modifier.weight(1f), color = KcTheme.colors.muted, style = KcTheme.type.group)
        if (hint != null) Text(hint, color = KcTheme.colors.subtle, style = KcTheme.type.caption)
    }
}

/** Text box with a placeholder on a muted panel. */
@Composable
fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minHeight: Dp = 44.dp,
    enabled: Boolean = true,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = singleLine,
        textStyle = TextStyle(color = colors.text, fontSize = type.body.fontSize, lineHeight = type.body.lineHeight),
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.panelMuted)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
            ) {
                if (value.isEmpty()) Text(placeholder, color = colors.subtle, style = type.body)
                inner()
            }
        },
    )
}

/** Dialog card: [title] over [content]; tapping outside calls [onDismiss]. */
@Composable
fun DialogCard(onDismiss: () -> Unit, title: String, content: @Composable ColumnScope.() -> Unit) {
    // The card sets its own width: under the platform's default dialog width a text field in it
    // keeps relaying out and the app never settles (seen on the Robolectric host).
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(KcTheme.colors.panel)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = KcTheme.colors.text, style = KcTheme.type.title)
            content()
        }
    }
}

/** Asks before a destructive step; [onConfirm] and [onDismiss] each close it themselves. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    DialogCard(onDismiss, title) {
        Text(message, color = KcTheme.colors.muted, style = KcTheme.type.secondary)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SoftButton("取消", onDismiss, Modifier.weight(1f))
            PrimaryButton(confirmText, onConfirm, Modifier.weight(1f), color = KcTheme.colors.danger)
        }
    }
}

/** One row per (key, label); the [selected] key is marked, and a tap hands its key to [onChoose]. */
@Composable
fun <T> ChoiceDialog(
    title: String,
    items: List<Pair<T, String>>,
    selected: T? = null,
    onChoose: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = KcTheme.colors
    DialogCard(onDismiss, title) {
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            items.forEach { (key, label) ->
                val on = key == selected
                Text(
                    label,
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (on) colors.accentSoft else Color.Transparent)
                        .clickable { onChoose(key) }
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    color = if (on) colors.accent else colors.text,
                    style = KcTheme.type.body,
                    fontWeight = if (on) FontWeight.W600 else FontWeight.W400,
                )
            }
        }
    }
}
