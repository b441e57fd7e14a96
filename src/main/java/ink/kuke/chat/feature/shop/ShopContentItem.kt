/*
 * Builds the shop page: it holds the screen's local UI state and hands all of it, with the shop
 * data, to ShopListContent, which fills the LazyColumn. A countdown fed by the balance's retry
 * delay and a clock that ticks once a minute give the list plain values it can show. SettingsPage
 * frames the list, and a "purchase history" action in its header opens PurchaseHistorySheet. The
 * loader's state decides only whether a retry action is offered.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.Loader
import ink.kuke.chat.feature.settings.PrimaryButton
import ink.kuke.chat.feature.settings.ToastState
import ink.kuke.chat.feature.settings.Load
import ink.kuke.chat.feature.settings.SettingsPage
import ink.kuke.chat.feature.settings.openExternal
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.SettingsPageRoute
import ink.kuke.chat.ui.theme.KcTheme

@Composable
internal fun ShopContent(
    graph: AppGraph,
    loader: Loader<ShopOverview>,
    shop: ShopOverview,
    toast: ToastState,
    onBuy: (ShopItem) -> Unit,
) {
    val state = loader.state
    val nav = LocalAppNav.current
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    val onBack: () -> Unit = { nav.back() }
    // Reloads through the loader; SettingsPage shows it only while the load has failed.
    val onRetry: () -> Unit = { loader.load() }
    val context = LocalContext.current
    // 刷新进行中时禁用刷新按钮。
    val refreshing = remember { mutableStateOf(false) }
    val refreshError = remember { mutableStateOf<String?>(null) }
    // 刷新节流用的时间点，交给 refreshBalance 维护。
    val readyAt = remember { mutableLongStateOf(0L) }

    // 距「可再刷新」还剩几秒（0 = 可刷新）。
    var cooldown by remember { mutableIntStateOf(0) }
    // Keyed on the balance's retry delay, so the countdown restarts only when that value changes.
    // For example, 30 counts down once per second and reaches 0 after about 30 seconds. A value of
    // 0 or less skips the loop, and a new overview with the same delay leaves a running countdown
    // alone.
    LaunchedEffect(shop.balance.retryAfterSeconds) {
        cooldown = shop.balance.retryAfterSeconds
        while (cooldown > 0) {
            kotlinx.coroutines.delay(1000)
            cooldown -= 1
        }
    }
    // Reading cooldown here, during composition, makes each tick recompose the page, and the list
    // receives a plain Int.
    val wait = cooldown

    // 到期文案用的时钟，每分钟走一次。
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so it starts once and runs until the composable leaves composition. The first
    // update comes 60 seconds after the initial value set by remember.
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(60_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // 正在换装的槽位；同一时间只改一处。
    val equipBusy = remember { mutableStateOf<String?>(null) }
    // 选中的类别 key；没选过或已不存在时落到第一个类别。
    val activeKey = remember { mutableStateOf<String?>(null) }
    // Uses the category whose key matches the selection, or else the first category, or else an
    // empty ShopCategory when there are none. A stale key stays in activeKey but simply falls
    // through to the first category.
    val active = shop.categories.firstOrNull { it.key == activeKey.value } ?: shop.categories.firstOrNull() ?: ShopCategory()
    // Keeps only the active category's items and pairs them into two-per-row lists; 5 items give
    // rows of 2, 2 and 1.
    val rows = shop.items.filter { it.category == active.key }.chunked(2)
    var showHistory by remember { mutableStateOf(false) }

    // The retry action is null unless the loader state is Load.Failed, so retry shows only after a
    // failed load.
    SettingsPage(
        title = "商店",
        onBack = onBack,
        onRetry = if (state is Load.Failed) onRetry else null,
        actions = {
            Text(
                "购买记录",
                modifier = Modifier.clip(CircleShape).clickable { showHistory = true }.padding(horizontal = 12.dp, vertical = 8.dp),
                color = colors.text,
                style = type.secondary,
            )
        },
    ) {
        // shopScreenContent builds the list: balance banner and notes, my outfit, category tabs and items.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = ShopListContent(
                shop.categories, rows, shop, type, nav, wait, scope, graph, loader, context, refreshing, refreshError,
                readyAt, colors, now, onBuy, toast, equipBusy, active, activeKey,
            ),
        )
    }
    // The sheet is composed outside SettingsPage, after it, and its dismiss callback clears
    // showHistory to close it.
    if (showHistory) PurchaseHistorySheet(graph) { showHistory = false }
}
