/*
 * Builds the "my outfit" panel from a shop snapshot, one entry per category, in the order the
 * categories list gives. For each category, the SKU stored under its slot in shop.equipped is
 * looked up in shop.items, and the result drives the name, the expiry pill, the hint and the
 * actions. Renew goes through the onBuy callback. Unequip and the font switch both call
 * shopContentEquip with the same scope, graph, loader and toast. All of those controls share
 * equipBusy and are enabled only while it holds null, so one pending slot disables every other
 * slot's controls too.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.KcSwitch
import ink.kuke.chat.feature.settings.Loader
import ink.kuke.chat.feature.settings.Pill
import ink.kuke.chat.feature.settings.SecondaryButton
import ink.kuke.chat.feature.settings.ToastState
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

/**
 * "My outfit" panel of the shop: one row per category with the equipped item,
 * renew / unequip actions and, for an equipped item with its own font, a font toggle.
 */
internal class MyOutfitPanel(
    private val colors: KcColors,
    private val type: KcType,
    private val categories: List<ShopCategory>,
    private val shop: ShopOverview,
    private val now: MutableLongState,
    private val onBuy: (ShopItem) -> Unit,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val loader: Loader<ShopOverview>,
    private val toast: ToastState,
    private val equipBusy: MutableState<String?>,
) {
    /**
     * Composes the whole panel at the call site. Because now.longValue is read here during
     * composition, a change to now recomposes the panel and refreshes every expiry label.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Column(
            modifier = Modifier.Companion
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(shape = RoundedCornerShape(16.dp))
                .background(colors.panel)
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "我的装扮",
                modifier = Modifier.Companion.padding(bottom = 6.dp),
                color = colors.text,
                style = type.title,
            )
            // Each category produces a main row and, when the conditions below hold, a font row
            // under it.
            for (category in categories) {
                // This is null when the slot has no entry in the equipped map.
                val s = shop.equipped[category.slot]
                val item: ShopItem? = if (s != null) {
                    // If the equipped SKU is missing from shop.items, item stays null while s is
                    // not. That case still shows the fallback name and the unequip button.
                    shop.items.firstOrNull { item -> item.sku == s }
                } else {
                    null
                }
                // The pair comes from expiryLabel, using the item's expiresAt and the current
                // time. The first value is the pill text, and the second picks the danger colour
                // over the warn colour. A null result means no pill is shown.
                val pair: Pair<String, Boolean>? = if (item != null) {
                    expiryLabel(
                        item.expiresAt,
                        now.longValue
                    )
                } else {
                    null
                }
                Row(
                    modifier = Modifier.Companion
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.Companion.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = category.label,
                                color = colors.muted,
                                style = type.caption,
                            )
                            // There are three cases. A resolved item shows its name. An unresolved
                            // SKU shows the generic "equipped" text. An empty slot shows "nothing
                            // equipped".
                            val name = item?.name ?: if (s != null) "已装备一件装扮" else "没有装备"
                            // The two leading spaces separate the name from the category label,
                            // since this inner Row sets no spacing.
                            Text(
                                text = "  $name",
                                color = colors.text,
                                style = type.rowTitle,
                            )
                            if (pair != null) {
                                Pill(
                                    text = pair.first,
                                    color = if (pair.second) colors.danger else colors.warn,
                                    modifier = Modifier.Companion.padding(start = 6.dp),
                                )
                            }
                        }
                        // The hint depends only on the category key and on whether the SKU
                        // resolved to an item. Expiry and the font state have no effect on it.
                        Text(
                            text = categoryHint(
                                category.key,
                                item != null,
                            ),
                            modifier = Modifier.Companion.padding(top = 2.dp),
                            color = colors.muted,
                            style = type.caption,
                        )
                    }
                    // Renewing reuses the buy flow, passing the same item to onBuy.
                    if (item != null && item.canRenew()) {
                        SecondaryButton(
                            text = "续期",
                            modifier = Modifier.Companion.padding(end = 6.dp),
                            onClick = { onBuy(item) },
                        )
                    }
                    // This is keyed on s rather than item, so a slot whose SKU did not resolve can
                    // still be cleared.
                    if (s != null) {
                        // Only the slot whose value equals equipBusy shows the "unequipping…"
                        // label. The buttons of other slots just turn disabled.
                        SecondaryButton(
                            text = if (equipBusy.value == category.slot) {
                                "卸下中…"
                            } else {
                                "卸下"
                            },
                            enabled = equipBusy.value ==
                                null,
                            onClick = {
                                shopContentEquip(
                                    scope,
                                    equipBusy,
                                    graph,
                                    shop,
                                    loader,
                                    toast,
                                    null,
                                    category.slot,
                                )
                            },
                        )
                    }
                }
                // The font is read only when the item's own equipped flag is true. If readSkinFont
                // returns null, the font row is skipped.
                val font: SkinFont? = if (item != null && item.equipped) {
                    readSkinFont(item.font)
                } else {
                    null
                }
                // The item check is repeated so that item can be used as non-null inside the row.
                if (item != null && font != null) {
                    Row(
                        modifier = Modifier.Companion
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            modifier = Modifier.Companion
                                .weight(1f)
                                .padding(end = 10.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                text = "使用专属字体「${font.name}」",
                                color = colors.text,
                                style = type.secondary,
                            )
                            Text(
                                text = "关掉之后，自己和别人看到你的消息都用普通字体。",
                                modifier = Modifier.Companion.padding(top = 2.dp),
                                color = colors.muted,
                                style = type.caption,
                            )
                        }
                        // The switch shows item.fontEnabled. It changes only when the reloaded
                        // snapshot differs, because nothing here flips the state locally.
                        KcSwitch(
                            checked = item.fontEnabled,
                            enabled = equipBusy.value == null,
                            onChange = {
                                shopContentEquip(
                                    scope,
                                    equipBusy,
                                    graph,
                                    shop,
                                    loader,
                                    toast,
                                    item,
                                    category.slot,
                                    it,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
