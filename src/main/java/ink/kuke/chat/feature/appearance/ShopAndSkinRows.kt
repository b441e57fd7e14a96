/*
 * Adds two settings rows to a column: an optional shop entry with a divider, then a switch for
 * showing other people's bubble skins. The switch reads and writes its value through ShopPrefs,
 * using the current composition's context.
 */
package ink.kuke.chat.feature.appearance

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import ink.kuke.chat.feature.settings.RowDivider
import ink.kuke.chat.feature.settings.SettingsRow
import ink.kuke.chat.feature.settings.SwitchRow
import ink.kuke.chat.feature.shop.ShopPrefs
import ink.kuke.chat.ui.icons.KcIcons

internal class ShopAndSkinRows(
    private val onOpenShop: (() -> Unit)?,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Shop entry; hidden when onOpenShop is null.
        if (onOpenShop != null) {
            SettingsRow(
                title = "商店与我的装扮",
                subtitle = "用 CCW 金币换气泡和头像框",
                icon = KcIcons.store,
                onClick = onOpenShop,
            )
            // The divider is drawn only together with the shop row, so no divider appears above
            // the switch when the shop row is hidden.
            RowDivider()
        }

        // Whether other people's bubbles show their own skins; stored via ShopPrefs.
        val appCtx = LocalContext.current
        // The value is read on each composition of this row and passed to the switch unchanged.
        val showOthersSkins = ShopPrefs.showOthersSkins(appCtx)
        SwitchRow(
            title = "显示别人的气泡皮肤",
            subtitle = "关掉后，别人的气泡按你的主题显示；你自己的皮肤不受影响",
            icon = KcIcons.eye,
            checked = showOthersSkins,
            onChange = { v ->
                ShopPrefs.setShowOthersSkins(appCtx, v)
            },
        )
    }
}
