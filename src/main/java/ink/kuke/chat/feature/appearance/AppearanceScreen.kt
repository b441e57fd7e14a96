/*
 * Renders the appearance settings from the AppearanceStore state flow. Each control reads the
 * current snapshot and writes back through store.update with a copy that changes its own field.
 * The collected state then recomposes the page with the new value. Preset cards, colour dot rows
 * and segmented controls are small composables shared by the page, and choosing a preset goes
 * through PresetSelectAction, which also clears the accent and bubble kind overrides.
 */
package ink.kuke.chat.feature.appearance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.isSystemInDarkTheme
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.GroupCard
import ink.kuke.chat.feature.settings.GroupLabel
import ink.kuke.chat.feature.settings.RowDivider
import ink.kuke.chat.feature.settings.Segmented
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.ShopRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.math.roundToInt

/**
 * The appearance page: theme preset, dark mode, accent, chat bubbles, density, avatar shape, font
 * size, and the shop entry. Every change goes straight to [store], which the whole app reads.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceScreen(graph: AppGraph, store: AppearanceStore) {
    val nav = LocalAppNav.current
    val colors = KcTheme.colors
    // Collected as state, so any store change, from this page or elsewhere, recomposes the page.
    val appearance = store.state.collectAsState()
    val look = appearance.value
    // Resolved against the system dark setting and handed to each preset card builder.
    val resolved = look.resolve(isSystemInDarkTheme())

    KcPage(
        "外观",
        { nav.back() },
        actions = {
            if (!look.isDefault) {
                // The reset link appears only while the look differs from the defaults.
                Text(
                    "恢复默认",
                    color = colors.accent,
                    style = KcTheme.type.secondary,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { store.reset() }.padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        },
    ) {
        // The page scrolls as a whole, and the bottom padding is added inside the navigation bar
        // inset so the last card clears it.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 32.dp)) {
            GroupLabel("主题")
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by preset id so each card keeps its identity if the preset list changes;
                // the content for each index comes from PresetItem.
                items(
                    ThemePresets.size,
                    key = { ThemePresets[it].id },
                    contentType = ItemContentTypeAt(NullContentType, ThemePresets),
                    itemContent = { PresetItem(ThemePresets, resolved, store, appearance).invoke(this, it) },
                )
            }

            GroupLabel("深浅色")
            GroupCard {
                Box(Modifier.padding(12.dp)) {
                    // The selected index is the mode's ordinal, and a tap maps back through
                    // DarkMode.entries, so segment order follows the enum's declaration order.
                    Segmented(
                        DarkMode.entries.map { it.label },
                        look.mode.ordinal,
                        { i -> store.update { it.copy(mode = DarkMode.entries[i]) } },
                    )
                }
            }

            GroupLabel("强调色")
            GroupCard {
                // A null accent means follow the theme, which rings the leading dot; picking that
                // dot stores null to drop the override.
                SwatchRow(
                    AccentSwatches,
                    selected = look.accent?.let { Color(it.toInt()) },
                    onPick = { c -> store.update { it.copy(accent = c?.toStoredLong()) } },
                )
            }

            GroupLabel("聊天气泡")
            GroupCard {
                Box(Modifier.padding(12.dp)) {
                    // Highlights look.effectiveBubble, while a tap writes bubbleKind directly.
                    Segmented(
                        BubbleKind.entries.map { it.label },
                        look.effectiveBubble.ordinal,
                        { i -> store.update { it.copy(bubbleKind = BubbleKind.entries[i]) } },
                    )
                }
                // The custom colour row shows only while the effective kind is Custom; picking
                // another kind changes only bubbleKind, so bubbleColor is kept.
                if (look.effectiveBubble == BubbleKind.Custom) {
                    // The stored Long is narrowed to its low 32 bits and read as an ARGB int.
                    SwatchRow(
                        BubbleSwatches,
                        selected = look.bubbleColor?.let { Color(it.toUInt().toInt()) },
                        onPick = { c -> store.update { it.copy(bubbleColor = c?.toStoredLong()) } },
                    )
                }
                RowDivider(14)
                Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("圆角", color = colors.text, style = KcTheme.type.rowTitle)
                    // Every drag movement writes a rounded whole number to the store. The steps
                    // value gives one stop per whole value: a range of 4 to 24 gives 19 steps, so
                    // 21 stops.
                    Slider(
                        value = look.bubbleRadius.toFloat(),
                        onValueChange = { v -> store.update { it.copy(bubbleRadius = v.roundToInt()) } },
                        valueRange = RadiusMin.toFloat()..RadiusMax.toFloat(),
                        steps = RadiusMax - RadiusMin - 1,
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                        colors = SliderDefaults.colors(activeTrackColor = colors.fill, inactiveTrackColor = colors.borderStrong),
                        thumb = { AppearanceSliderThumb(it) },
                    )
                    // A fixed width keeps the slider from shifting when the value gains or loses a
                    // digit.
                    Text("${look.bubbleRadius}", color = colors.muted, style = KcTheme.type.secondary, modifier = Modifier.width(24.dp))
                }
            }

            GroupLabel("显示")
            GroupCard {
                // Each option row builds its control object from the store and the collected
                // state, then invokes it in this RowScope so the control sits at the end of the
                // row.
                OptionRow("信息密度") { DensityOptionsRow(store, appearance).invoke(this) }
                RowDivider(14)
                OptionRow("头像形状") { AvatarShapeOptionsRow(store, appearance).invoke(this) }
                RowDivider(14)
                OptionRow("字体大小") { FontScaleRow(colors, store, appearance).invoke(this) }
            }

            GroupLabel("装扮")
            // Opens the shop through the app navigator.
            GroupCard { ShopAndSkinRows { nav.go(ShopRoute) }.invoke(this) }
        }
    }
}

/** One labelled row of the display card, its control in [content] at the end. */
@Composable
private fun OptionRow(title: String, content: @Composable RowScope.() -> Unit) {
    // Rows are at least 52 dp tall; the weighted title takes the remaining width and pushes the
    // control to the end.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = KcTheme.colors.text, style = KcTheme.type.rowTitle)
        content()
    }
}

/**
 * A row of colour dots and a leading "follow the theme" dot (null). The [selected] colour is
 * ringed.
 */
@Composable
private fun SwatchRow(swatches: List<Color>, selected: Color?, onPick: (Color?) -> Unit) {
    val colors = KcTheme.colors
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sets the size and circle clip shared by every dot; each dot adds its own fill, border
        // and click after the clip.
        val dot = Modifier.size(30.dp).clip(CircleShape)
        // The follow-theme dot is ringed in the text colour when nothing is selected, and in the
        // plain border colour otherwise.
        Box(
            dot.background(colors.panelMuted).border(2.dp, if (selected == null) colors.text else colors.border, CircleShape).clickable { onPick(null) },
            contentAlignment = Alignment.Center,
        ) {
            Text("自", color = colors.muted, style = KcTheme.type.caption)
        }
        // Swatches are compared through toStoredLong, the same form that onPick saves; with no
        // selection, no swatch is marked.
        swatches.forEach { c ->
            val on = selected?.toStoredLong() == c.toStoredLong()
            // An unselected swatch gets a zero-width transparent border, so only the chosen one is
            // ringed.
            Box(
                dot.background(c).border(if (on) 3.dp else 0.dp, if (on) colors.text else Color.Transparent, CircleShape).clickable { onPick(c) },
                contentAlignment = Alignment.Center,
            ) {
                if (on) KcIcon(KcIcons.check, Color.White, size = 16.dp)
            }
        }
    }
}

/**
 * A preset card: a swatch of its accent (the pale one in dark mode), its label and blurb. The
 * selected card has an accent border.
 */
@Composable
internal fun PresetChip(preset: ThemePreset, selected: Boolean, dark: Boolean, onClick: () -> Unit) {
    val colors = KcTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // A fixed 112 dp width keeps every card in the row the same width; the selected card gets a
    // thicker accent border.
    Column(
        Modifier
            .width(112.dp)
            .clip(shape)
            .background(colors.panel)
            .border(if (selected) 2.dp else 1.dp, if (selected) colors.accent else colors.border, shape)
            .clickable(onClick = onClick)
            .padding(10.dp),
    ) {
        Box(Modifier.fillMaxWidth().heightIn(min = 28.dp).clip(RoundedCornerShape(8.dp)).background(if (dark) preset.light else preset.dark))
        Text(
            preset.label,
            color = colors.text,
            style = KcTheme.type.secondary,
            fontWeight = if (selected) FontWeight.W700 else FontWeight.W500,
            modifier = Modifier.padding(top = 8.dp),
            maxLines = 1,
        )
        // The label and blurb are each cut to one line, so long text does not add height to the
        // card.
        Text(preset.blurb, color = colors.muted, style = KcTheme.type.caption, maxLines = 1)
    }
}

/** Picks [preset], dropping the accent and bubble overrides so the preset shows as it is. */
internal class PresetSelectAction(
    private val store: AppearanceStore,
    private val preset: ThemePreset,
) : () -> Unit {
    override fun invoke() {
        // Only these three fields change; bubble colour, radius, dark mode and the other settings
        // keep their values.
        store.update { it.copy(presetId = preset.id, accent = null, bubbleKind = null) }
    }
}

/**
 * A compact segmented control sized to its [labels]; [selectedBold] sets the chosen label in
 * bold. Tapping a segment calls [onSelect] with its index.
 */
@Composable
internal fun MiniSegmented(labels: List<String>, selected: Int, selectedBold: Boolean = false, onSelect: (Int) -> Unit) {
    val colors = KcTheme.colors
    // Draws a muted track padded by 2 dp; the selected segment uses the raised colour, and the
    // others stay transparent over the track.
    Row(Modifier.clip(RoundedCornerShape(9.dp)).background(colors.panelMuted).padding(2.dp)) {
        // A selected index outside the labels leaves every segment unselected.
        labels.forEachIndexed { i, label ->
            val on = i == selected
            Text(
                label,
                color = if (on) colors.text else colors.muted,
                style = KcTheme.type.caption,
                fontWeight = if (on && selectedBold) FontWeight.W700 else FontWeight.W500,
                maxLines = 1,
                modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (on) colors.raised else Color.Transparent)
                    .clickable { onSelect(i) }
                    .padding(horizontal = 9.dp, vertical = 5.dp),
            )
        }
    }
}
