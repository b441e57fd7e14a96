/*
 * Shows the shop: a cached loader fetches the shop overview, and `ShopScreen` shows either a
 * loading or failure page or the lazy list built by `shopScreenContent` (balance banner, outfit
 * panel, category tabs, item rows). Tapping an item stores it in `purchaseTarget`, which opens
 * `PurchaseSheet` over the page until dismissal clears it. Equip, balance-refresh and purchase
 * requests all run in coroutines and write results back through `loader.mutate`, so every view
 * reading the loader updates together. `equipBusy` is a single lock shared by all equip buttons,
 * and the refresh flag, error and ready time are caller-owned states that `refreshBalance` changes
 * through setter lambdas. `PurchaseHistorySheet` is separate and pages purchase records into a
 * growing list.
 */
package ink.kuke.chat.feature.shop

import android.content.Context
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.gifts.GiftsApi
import ink.kuke.chat.feature.gifts.RecordsFoot
import ink.kuke.chat.feature.settings.CenterText
import ink.kuke.chat.feature.settings.Load
import ink.kuke.chat.feature.settings.Loader
import ink.kuke.chat.feature.settings.Pill
import ink.kuke.chat.feature.settings.PrimaryButton
import ink.kuke.chat.feature.settings.SecondaryButton
import ink.kuke.chat.feature.settings.SettingsPage
import ink.kuke.chat.feature.settings.ToastHost
import ink.kuke.chat.feature.settings.ToastState
import ink.kuke.chat.feature.settings.chinaTime
import ink.kuke.chat.feature.settings.openExternal
import ink.kuke.chat.feature.settings.rememberLoader
import ink.kuke.chat.feature.settings.rememberToast
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.SettingsPageRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KcType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// 余额横幅的金色：上浅下深的底与深棕字。
private val GoldTop = Color(0xFFFFE7A3)
private val GoldBottom = Color(0xFFF6C25B)
private val GoldInk = Color(0xFF5C3B00)

/**
 * 商店页：GET /shop（缓存在 "shop"），实时余额推送合进当前数据；点商品打开购买面板，
 * 买到之后可以直接装上。
 */
@Composable
fun ShopScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    val toast = rememberToast()
    // Keyed on `graph`, so the cache slot is looked up again only when a different graph is passed
    // in.
    val slot = remember(graph) { graph.screenCache.slot("shop", ShopOverview.serializer()) }
    // The slot is handed to the loader so it works with the "shop" cache entry, and the fetch
    // itself is `GiftsApi.shop()`.
    val loader = rememberLoader(graph, slot = slot) { GiftsApi(graph.api).shop() }
    // Holds the item as it was when tapped; null means no sheet is open.
    val purchaseTarget = remember { mutableStateOf<ShopItem?>(null) }
    // Keyed on the loader, so collection restarts if the loader instance changes and stops when
    // the screen leaves composition.
    LaunchedEffect(loader) { ShopLive.balance.collect(ShopBalanceCollector(loader)) }

    Box(Modifier.fillMaxSize()) {
        // Only `Ready` gets the real content; loading and failure share the `SettingsPage` shell,
        // and Retry is offered only on failure.
        when (val state = loader.state) {
            is Load.Ready -> ShopScreenContent(state.data, graph, loader, toast, purchaseTarget)
            else -> SettingsPage(
                title = "商店",
                onBack = { nav.back() },
                onRetry = if (state is Load.Failed) ({ loader.load() }) else null,
            ) {
                CenterText(if (state is Load.Failed) state.message else "正在加载…")
            }
        }
        // The sheet needs both a target and loaded data; with no data yet, the target stays set
        // but nothing is drawn.
        val target = purchaseTarget.value
        val shop = loader.data
        if (target != null && shop != null) {
            // The sheet follows the item in the latest data, so a purchase shows as owned at once.
            PurchaseSheet(graph, shop.items.firstOrNull { it.id == target.id } ?: target, shop, loader) {
                // Clearing the target is the only way the sheet closes from here.
                purchaseTarget.value = null
            }
        }
        // Declared last in the `Box`, so within it the toast draws over the page and sheet.
        ToastHost(toast)
    }
}

/**
 * The shop list: balance banner and notes, my outfit, category tabs and the item rows of
 * [active]. [rows] holds the active category's items two to a row.
 */
internal fun shopScreenContent(
    categories: List<ShopCategory>,
    rows: List<List<ShopItem>>,
    shop: ShopOverview,
    type: KcType,
    nav: AppNav,
    wait: Int,
    scope: CoroutineScope,
    graph: AppGraph,
    loader: Loader<ShopOverview>,
    context: Context,
    refreshingState: MutableState<Boolean>,
    refreshErrorState: MutableState<String?>,
    readyAtState: MutableLongState,
    colors: KcColors,
    now: MutableLongState,
    onBuy: (ShopItem) -> Unit,
    toast: ToastState,
    equipBusy: MutableState<String?>,
    active: ShopCategory,
    activeKey: MutableState<String?>,
    list: LazyListScope,
) = with(list) {
    // Delegating to caller-owned states means writes here change the caller's state, and the
    // values survive this lazy item being recomposed.
    var refreshing by refreshingState
    var refreshError by refreshErrorState
    var readyAt by readyAtState
    // The banner and its notes are one lazy item, so they scroll together.
    item {
        val balance = shop.balance
        // Unbound accounts get the bind prompt instead of a balance, since no balance can be
        // verified for them.
        if (!balance.bound) {
            // 没绑定：引导去绑定，绑好了才能买、核实才认得上账号。
            Column(
                Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.linearGradient(listOf(GoldTop, GoldBottom)))
                    .padding(18.dp),
            ) {
                Text(
                    "绑定 CCW 账号后才能购买",
                    style = type.title,
                    color = GoldInk,
                    fontWeight = FontWeight.W700,
                )
                Text(
                    "金币是你在 CCW 给 KukeChat 官方作品投出的币，按绑定的 CCW 账号核实；以前投过的也算数。没绑定也可以先逛逛。",
                    style = type.secondary,
                    color = GoldInk.copy(alpha = 0.8f),
                    modifier = Modifier.padding(top = 6.dp),
                )
                Spacer(Modifier.height(12.dp))
                // Binding is done on the security settings page, which this banner can
                // only navigate to.
                PrimaryButton(
                    "去绑定 CCW 账号",
                    onClick = { nav.go(SettingsPageRoute("security")) },
                    contentColor = GoldInk,
                    containerColor = Color.White,
                )
            }
        } else {
            // 已绑定：金币余额横幅 + 核实按钮 + 来源说明。
            Column(
                Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.linearGradient(listOf(GoldTop, GoldBottom)))
                    .padding(18.dp),
            ) {
                Text("金币余额", style = type.caption, color = GoldInk.copy(alpha = 0.75f))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // `weight(1f)` lets the amount take the free width and pushes the wallet icon
                    // to the right edge.
                    Text(
                        formatCoins(balance.balance),
                        color = GoldInk,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.W800,
                        modifier = Modifier.weight(1f),
                    )
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.45f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        KcIcon(KcIcons.wallet, GoldInk, size = 22.dp)
                    }
                }
                // Extras are appended only when positive, e.g. donated 100, spent 30 and only
                // `giftSpent` 5 with no `verifiedAt` gives 累计投币 100 · 已花 30 · 礼物 5 · 还没有核实, with
                // each amount passed through `formatCoins`.
                Text(
                    "累计投币 ${formatCoins(balance.donated)} · 已花 ${formatCoins(balance.spent)}${balanceExtras(balance)} · ${verifiedLabel(balance.verifiedAt)}",
                    style = type.caption,
                    color = GoldInk.copy(alpha = 0.8f),
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Both buttons take `weight(1f)`, so they split the row evenly.
                Row(
                    Modifier.padding(top = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Clicks are accepted only when no refresh is running and the
                    // countdown is exactly 0. Delegated state can't be passed by
                    // reference, so refreshBalance gets the current wait plus setter
                    // lambdas for refreshing, the error and readyAt.
                    Box(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.5f))
                            .clickable(enabled = !refreshing && wait == 0, onClick = {
                                refreshBalance(wait, scope, { refreshing = it }, { refreshError = it }, graph, loader, { readyAt = it })
                            }),
                        contentAlignment = Alignment.Center,
                    ) {
                        // 刷新中、冷却中各有提示，否则可点刷新。
                        Text(
                            when { refreshing -> "核实中…"; wait > 0 -> "$wait 秒后可刷新"; else -> "刷新余额" },
                            color = GoldInk,
                            fontWeight = FontWeight.W600,
                            style = type.rowTitle,
                        )
                    }
                    // Only a URL starting with "http" (https included) enables the donate
                    // button; a null URL counts as not ready.
                    val donateReady = shop.donateUrl?.startsWith("http") == true
                    // When not ready, the button is dimmed to 0.35 alpha and its click is
                    // disabled, so the empty-string fallback in onClick is never opened.
                    Box(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(GoldInk.copy(alpha = if (donateReady) 1f else 0.35f))
                            .clickable(
                                enabled = donateReady,
                                onClick = { openExternal(context, shop.donateUrl ?: "") },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("去投币", color = Color.White, fontWeight = FontWeight.W600, style = type.rowTitle)
                    }
                }
            }
            // The notes sit outside the gold card but in the same lazy item.
            Column(Modifier.padding(horizontal = 20.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // stale：上次核实没成功，显示的是之前的余额。
                if (balance.stale) Text(
                    "上次向 CCW 核实没有成功，这里显示的是之前的余额，可能不是最新的。过一会儿再刷新。",
                    style = type.caption, color = colors.warn,
                )
                // A null value shows no error row. Only refreshBalance sets it, so a
                // message stays until that callback changes it.
                refreshError?.let {
                    Text(it, style = type.caption, color = colors.danger)
                }
                val donateUrl = shop.donateUrl
                // This test differs from donateReady. A non-blank URL that doesn't start
                // with "http" shows the how-to text below while the donate button stays
                // disabled.
                if (donateUrl.isNullOrBlank()) {
                    Text("暂时不能充值：服务端还没有配置投币的官方作品。", style = type.caption, color = colors.warn)
                } else {
                    Text(
                        "金币怎么来：点「去投币」打开 KukeChat 官方作品页，投币后回来点「刷新余额」。币只用来换这里的装扮，没有现金价值。",
                        style = type.caption,
                        color = colors.muted,
                    )
                }
            }
        }
    }
    // The outfit panel needs at least one category. `MyOutfitPanel` returns content that is
    // applied to this item's `LazyItemScope`.
    if (categories.isNotEmpty()) {
        item("outfit") {
            MyOutfitPanel(colors, type, categories, shop, now, onBuy, scope, graph, loader, toast, equipBusy)(this)
        }
    }
    // Tabs, count and rows appear only when there are both categories and items; either list being
    // empty gives one shop-wide empty hint.
    if (categories.isEmpty() || shop.items.isEmpty()) {
        item("empty") { EmptyItemsHint(type, colors) }
    } else {
        item("tabs") { CategoryTabs(categories, active, activeKey, colors, type) }
        // The count covers only the active category's items, recovered by flattening the rows back
        // into one list.
        item("count") { ItemCountLabel(rows.flatten(), listOf(active), type, colors) }
        // A category with no items keeps its tabs visible and shows a per-category hint instead of
        // rows.
        if (rows.isEmpty()) {
            item("empty-category") { EmptyCategoryHint(type, colors) }
        } else {
            // Each row is keyed by its first item's id, so every row must be non-empty. Items a,
            // b, c give rows [[a,b],[c]] with keys "row-a" and "row-c".
            items(rows.size, key = { "row-${rows[it].first().id}" }) { index ->
                ShopContentItemRow(index, rows, shop, scope, graph, loader, toast, onBuy, now, equipBusy)
            }
        }
    }
}

/** 某类别对应的装扮槽位；目录里查不到时就用类别名。 */
internal fun slotOf(shop: ShopOverview, category: String): String =
    shop.categories.firstOrNull { it.key == category }?.slot?.takeIf { it.isNotEmpty() } ?: category

/** 换上新的槽位表：每件商品的 equipped 跟着它所在槽位里的 sku 走。 */
internal fun withEquipped(shop: ShopOverview, equipped: Map<String, String?>): ShopOverview =
    shop.copy(
        equipped = equipped,
        items = shop.items.map { it.copy(equipped = equipped[slotOf(shop, it.category)] == it.sku) },
    )

/** 设某件商品的专属字体开关；null 表示清掉选择，回到默认的开。 */
internal fun withFontChoice(shop: ShopOverview, sku: String, enabled: Boolean?): ShopOverview =
    shop.copy(items = shop.items.map { if (it.sku == sku) it.copy(fontEnabled = enabled ?: true) else it })

/**
 * PUT /shop/equipped：把 [item] 装进 [slot]（null 为卸下），[fontEnabled] 不为 null 时同时设字体开关。
 * [busy] 记着正在改的槽位，改完前其余请求不发；成功后更新本地数据并静默同步自己的装扮。
 */
internal fun shopContentEquip(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    graph: AppGraph,
    shop: ShopOverview,
    loader: Loader<ShopOverview>,
    toast: ToastState,
    item: ShopItem?,
    slot: String,
    fontEnabled: Boolean? = null,
) {
    // Any equip in flight, for any slot, makes further calls return silently, with no toast.
    if (busy.value != null) return
    // Set before launching, so a second tap in the same frame already sees the lock.
    busy.value = slot
    scope.launch {
        try {
            val body = buildJsonObject {
                put("slot", slot)
                // A null item puts a JSON null sku, which is how unequip is expressed.
                put("sku", item?.sku)
                // Omitted entirely when null, so a plain equip or unequip carries no font choice.
                if (fontEnabled != null) put("font_enabled", fontEnabled)
            }
            val resp = graph.api.put("/shop/equipped", body)
            // The server's equipped map wins; without one the local map gets this slot changed.
            val confirmed = (resp as? JsonObject)?.get("equipped") as? JsonObject
            // Non-string values become null, i.e. an empty slot. {"frame":"f1","bubble":null} maps
            // `frame` to "f1" and `bubble` to null.
            val next = confirmed?.mapValues { (_, v) -> (v as? JsonPrimitive)?.takeIf { it.isString }?.content }
                ?: (shop.equipped + (slot to item?.sku))
            // Applied to the loader's current data, so fields changed meanwhile (such as a pushed
            // balance) are kept; only equipped flags and the font choice change.
            loader.mutate { cur ->
                val updated = withEquipped(cur, next)
                // `withFontChoice` turns null into true, so a plain equip sets this item's
                // `fontEnabled` to true locally.
                if (item != null) withFontChoice(updated, item.sku, fontEnabled) else updated
            }
            // Launched in the graph's scope, so the sync is not cancelled with this screen; it is
            // neither awaited nor reported.
            graph.scope.launch { equipRefresh(graph) }
            toast.show(
                when {
                    // Message precedence: a font toggle first, then an unequip, then the item name
                    // for an equip.
                    fontEnabled != null -> if (fontEnabled) "已用上专属字体" else "已换回普通字体"
                    item == null -> "已卸下"
                    else -> "已装上「${item.name}」"
                },
                scope,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of showing an error
            // toast.
            throw e
        } catch (e: Throwable) {
            // On failure, local data is left untouched and only the toast reports the error.
            toast.show(e.userMessage(), scope)
        }
        // Reached after success or a handled failure; a cancelled coroutine skips it.
        busy.value = null
    }
}

/** 卡片上的「装上」。 */
internal fun equipAction(
    item: ShopItem, shop: ShopOverview, scope: CoroutineScope, equipBusy: MutableState<String?>,
    graph: AppGraph, loader: Loader<ShopOverview>, toast: ToastState,
) = EquipItemAction(scope, item, loader, shop, graph, toast, equipBusy)()

/** 卡片上的「卸下」：清空这件商品所在的槽位。 */
internal fun unequipAction(
    shop: ShopOverview, item: ShopItem, scope: CoroutineScope, equipBusy: MutableState<String?>,
    graph: AppGraph, loader: Loader<ShopOverview>, toast: ToastState,
) = EquipWithoutItemAction(scope, item, loader, shop, graph, toast, equipBusy)()

/**
 * POST /shop/balance/refresh：向 CCW 重新核实余额。[wait] 秒内不再刷新；成功后写回余额，
 * 并把下次可刷新的时间点交给 [setReadyAt]。
 */
internal fun refreshBalance(
    wait: Int,
    scope: CoroutineScope,
    setRefreshing: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    graph: AppGraph,
    loader: Loader<ShopOverview>,
    setReadyAt: (Long) -> Unit,
) {
    // Repeats the button's own cooldown check, so direct calls also honour the countdown.
    if (wait > 0) return
    // Both setters run before the request starts, so the button shows 核实中… and any old error
    // disappears immediately.
    setRefreshing(true)
    setError(null)
    scope.launch {
        try {
            val balance = GiftsApi(graph.api).refreshBalance()
            // Replaces only the balance; items, equipped and everything else keep their current
            // values.
            loader.mutate { it.copy(balance = balance) }
            // `readyAt` is an absolute epoch-millisecond time, e.g. `retryAfterSeconds` 30 at time
            // T gives T + 30000.
            setReadyAt(System.currentTimeMillis() + balance.retryAfterSeconds * 1000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Only an `ApiException` with a non-blank message shows its own text; any other error,
            // or a blank message, gets the generic retry text.
            setError((e as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: "余额没有刷新成功，稍后再试。")
        }
        // Runs on success and on handled failure, re-enabling the button either way.
        setRefreshing(false)
    }
}

/** 余额横幅上其余的收支（红包、礼物、Group Plus、赠送）；没有或为 0 的不写。 */
internal fun balanceExtras(balance: ShopBalance): String = listOfNotNull(
    balance.redPacketSent?.takeIf { it > 0 }?.let { "红包发出 ${formatCoins(it)}" },
    balance.redPacketReceived?.takeIf { it > 0 }?.let { "红包收到 ${formatCoins(it)}" },
    balance.redPacketRefunded?.takeIf { it > 0 }?.let { "红包退回 ${formatCoins(it)}" },
    balance.giftSpent?.takeIf { it > 0 }?.let { "礼物 ${formatCoins(it)}" },
    balance.groupPlusSpent?.takeIf { it > 0 }?.let { "Group Plus ${formatCoins(it)}" },
    balance.granted?.takeIf { it > 0 }?.let { "赠送 ${formatCoins(it)}" },
).joinToString("") { " · $it" }

/** 上次向 CCW 核实的时间。 */
internal fun verifiedLabel(verifiedAt: String?): String =
    if (verifiedAt.isNullOrBlank()) "还没有核实" else "核实于 ${chinaTime(verifiedAt)}"

/** 「我的装扮」里各类别下面的一行说明。 */
internal fun categoryHint(key: String, hasItem: Boolean): String = when (key) {
    "frame" -> if (hasItem) "戴在头像外圈，聊天里大家都看得到。" else "还没有头像框，下面挑一个。"
    "bubble" -> if (hasItem) "你发出的消息都用这个气泡。" else "还没有气泡，下面挑一个。"
    else -> if (hasItem) "已经用上了。" else "下面挑一件。"
}

/** 购买失败的提示。 */
internal fun describePurchaseError(error: Throwable, item: ShopItem): String {
    // Anything that is not an `ApiException` falls back to `userMessage()`.
    if (error !is ApiException) return error.userMessage()
    return when (error.code) {
        "insufficient_coins" -> "金币不够。"
        "already_owned" -> "你已经拥有「${item.name}」了。"
        "item_unavailable" -> "「${item.name}」现在买不了：已经下架或过了销售期。"
        "item_not_found" -> "这件商品已经不在了。"
        "ccw_not_bound" -> "还没有绑定 CCW 账号，绑定后才能购买。"
        "verification_unavailable" -> "现在连不上 CCW，没法核实你的余额，稍后再试。这次没有扣币。"
        else -> when {
            // Unknown codes are sorted by HTTP status, e.g. code "x" with status 503 gives the
            // server-trouble text, while status 429 with a blank message gives 没有买成，稍后再试。
            error.status >= 500 -> "服务器开小差了，稍后再试。这次没有扣币。"
            else -> error.message.takeIf { it.isNotBlank() } ?: "没有买成，稍后再试。"
        }
    }
}

/** 商品的效果预览：头像框套在中性头像上，其余画成一对气泡。 */
@Composable
private fun ItemPreview(item: ShopItem, modifier: Modifier = Modifier) {
    // Only "frame" gets the avatar stage with placeholder name "我"; every other category,
    // including unknown ones, is drawn as bubbles.
    if (item.category == "frame") FrameStage(item.style, "我", modifier)
    else BubbleStage(item.style, item.previewText, modifier, font = item.font)
}

/**
 * 商品卡：预览、名称、时长或到期，按 [ShopItem.action] 给出装上 / 卸下 / 购买 / 领取，
 * 或说明为什么买不了。点卡片本身打开购买面板。
 */
@Composable
internal fun ItemCard(
    item: ShopItem,
    level: Int,
    now: Long,
    busy: Boolean,
    onEquip: () -> Unit,
    onUnequip: () -> Unit,
    onBuy: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Computed once per composition and used for the button row below.
    val action = item.action()
    // The whole card calls `onBuy`; the inner buttons handle their own clicks.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.panel)
            .clickable(onClick = onBuy)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ItemPreview(item)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                item.name,
                color = colors.text,
                style = type.rowTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // A blank or null tag shows no pill.
            item.tag?.takeIf { it.isNotBlank() }?.let { Pill(it, colors.accent, Modifier.padding(start = 6.dp)) }
        }
        // Expiry applies only to owned items. The pair is a label and a flag, and the flag picks
        // the danger colour.
        val expiry = if (item.owned) expiryLabel(item.expiresAt, now) else null
        // Fallback chain: expiry label, then duration label, then 永久. An owned item whose
        // `expiryLabel` is null still shows its duration.
        Text(
            expiry?.first ?: durationLabel(item.durationDaysOrNull) ?: "永久",
            color = when {
                expiry == null -> colors.muted
                expiry.second -> colors.danger
                else -> colors.warn
            },
            style = type.caption,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            val button = Modifier.weight(1f)
            when (action) {
                // `busy` disables only equip and unequip; buy and claim stay clickable.
                ItemAction.Equipped -> SecondaryButton(if (busy) "卸下中…" else "卸下", onUnequip, button, enabled = !busy)
                ItemAction.Owned -> PrimaryButton(if (busy) "装上中…" else "装上", onEquip, button, enabled = !busy)
                // Buy and Claim reuse the card's own `onBuy` rather than acting directly.
                ItemAction.Buy -> PrimaryButton("${formatCoins(item.price)} 币", onBuy, button)
                ItemAction.Claim -> PrimaryButton("领取", onBuy, button)
                ItemAction.LevelLocked -> Text(
                    "Lv.${item.unlockLevel} 解锁 · 现在 Lv.$level",
                    color = colors.muted,
                    style = type.caption,
                    modifier = button,
                )
                ItemAction.NotForSale -> Text("不出售", color = colors.muted, style = type.caption, modifier = button)
                ItemAction.Delisted -> Text("已下架", color = colors.muted, style = type.caption, modifier = button)
            }
            // Shown alongside the main action, so an equipped or owned item can show both 卸下/装上
            // and 续期.
            if (item.canRenew()) SecondaryButton("续期", onBuy)
        }
    }
}

/**
 * 购买面板：预览、价格与余额，购买（或续期、领取）后可以直接装上。余额不够时给出差额和投币入口，
 * 没绑定 CCW 时引导去绑定；结果都以服务端为准。
 */
@Composable
private fun PurchaseSheet(
    graph: AppGraph,
    item: ShopItem,
    shop: ShopOverview,
    loader: Loader<ShopOverview>,
    onDismiss: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val context = LocalContext.current
    // Tied to the sheet's composition, so its requests are cancelled when the sheet leaves.
    val scope = rememberCoroutineScope()
    val busy = remember(item.id) { mutableStateOf(false) }
    val failure = remember(item.id) { mutableStateOf<String?>(null) }
    val shortfall = remember(item.id) { mutableStateOf<Double?>(null) }
    // `done`, `shortfall` and `donateUrl` are handed to `purchaseItem` with `busy` and `failure`.
    val done = remember(item.id) { mutableStateOf(false) }
    val donateUrl = remember(item.id) { mutableStateOf<String?>(null) }
    val equipping = remember(item.id) { mutableStateOf(false) }
    val action = item.action()
    val renew = item.canRenew()

    // Dismissal is ignored while a purchase or equip runs, so the sheet can't close mid-request.
    KcSheet(onDismiss = { if (!busy.value && !equipping.value) onDismiss() }, title = item.name) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ItemPreview(item)
            if (item.description.isNotBlank()) {
                Text(item.description, color = colors.muted, style = type.secondary)
            }
            Row {
                Text("时长", color = colors.muted, style = type.secondary, modifier = Modifier.weight(1f))
                Text(durationLabel(item.durationDaysOrNull) ?: "永久", color = colors.text, style = type.secondary)
            }
            Row {
                Text("价格", color = colors.muted, style = type.secondary, modifier = Modifier.weight(1f))
                // A price of 0 or less reads 免费.
                Text(
                    if (item.price > 0) "${formatCoins(item.price)} 币" else "免费",
                    color = colors.text,
                    style = type.secondary,
                    fontWeight = FontWeight.W600,
                )
            }
            Row {
                Text("金币余额", color = colors.muted, style = type.secondary, modifier = Modifier.weight(1f))
                // Unbound accounts see a notice instead of an amount.
                Text(
                    if (shop.balance.bound) formatCoins(shop.balance.balance) else "没有绑定 CCW 账号",
                    color = colors.text,
                    style = type.secondary,
                )
            }
            failure.value?.let { Text(it, color = colors.danger, style = type.secondary) }
            // The shortfall row appears only once a value is set; it stays null until the purchase
            // call fills it.
            shortfall.value?.let { short ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "还差 ${formatCoins(short)} 币。投币后回商店点「刷新余额」。",
                        color = colors.warn,
                        style = type.caption,
                        modifier = Modifier.weight(1f),
                    )
                    // The donate shortcut appears only when a URL has been set.
                    donateUrl.value?.let { url -> SecondaryButton("去投币", { openExternal(context, url) }) }
                }
            }
            when {
                // Bought just now, or already owned and not up for renewal: offer to wear it.
                done.value || (action == ItemAction.Owned && !renew) -> PrimaryButton(
                    "马上装上",
                    onClick = {
                        scope.launch {
                            // The slot comes from the category via `slotOf`, falling back to the
                            // category name.
                            equipItem(equipping, graph, slotOf(shop, item.category), item, shop, loader, onDismiss, failure)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    loading = equipping.value,
                )
                // Branches are tested in order. An Owned or Equipped item that can be renewed
                // skips these first two and reaches the bind or renew branches.
                action == ItemAction.Equipped && !renew -> Text("已经装上了。", color = colors.muted, style = type.secondary)
                (action == ItemAction.Buy || renew) && !shop.balance.bound -> PrimaryButton(
                    "去绑定 CCW 账号",
                    onClick = {
                        onDismiss()
                        nav.go(SettingsPageRoute("security"))
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Claim is not behind the bind check above, so an unbound account can still claim.
                action == ItemAction.Buy || action == ItemAction.Claim || renew -> PrimaryButton(
                    when {
                        action == ItemAction.Claim -> "领取"
                        renew -> "续期（${formatCoins(item.price)} 币）"
                        else -> "购买（${formatCoins(item.price)} 币）"
                    },
                    onClick = {
                        scope.launch { purchaseItem(busy, failure, shortfall, graph, item, loader, done, donateUrl) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    loading = busy.value,
                )
                else -> Text(
                    when (action) {
                        // Only LevelLocked, Delisted and NotForSale reach this `else`, because the
                        // other actions are caught by earlier branches.
                        ItemAction.LevelLocked -> "升到 Lv.${item.unlockLevel} 解锁，现在 Lv.${shop.level}。"
                        ItemAction.Delisted -> "这件商品已经下架了。"
                        else -> "这件商品不出售。"
                    },
                    color = colors.muted,
                    style = type.secondary,
                )
            }
        }
    }
}

/** Purchase records per page of GET /shop/purchases. */
private const val HISTORY_PAGE = 20

/** 购买与获得记录：分页读 GET /shop/purchases，行由 [HistorySheetItemsContent] 画。 */
@Composable
internal fun PurchaseHistorySheet(graph: AppGraph, onDismiss: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    // Records accumulate across pages; `total` is the server's full count.
    var records by remember { mutableStateOf<List<PurchaseRecord>>(emptyList()) }
    var total by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Offset 0 replaces the list and any other offset appends. With 20 records of 45 loaded, the
    // foot calls `load(20)` for 40, then `load(40)` for all 45.
    fun load(offset: Int) {
        loading = true
        error = null
        scope.launch {
            try {
                val page = kcJson.decodeFromJsonElement(
                    PurchasePage.serializer(),
                    graph.api.get("/shop/purchases?limit=$HISTORY_PAGE&offset=$offset"),
                )
                records = if (offset == 0) page.items else records + page.items
                // `total` is overwritten by each page's value.
                total = page.total
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Records already loaded stay; only the error text is set.
                error = e.userMessage()
            }
            // Reached after success or a handled error, so the foot stops showing loading.
            loading = false
        }
    }
    // Keyed on `Unit`, so the first page loads once per sheet.
    LaunchedEffect(Unit) { load(0) }

    KcSheet(onDismiss = onDismiss, title = "购买记录") {
        // One snapshot feeds the count, keys, content and foot, so all agree on the same list.
        val list = records
        // HistorySheetItemsContent is the compiled form of a composable item lambda
        // (scope, index, composer, changed), which is how the list calls its item content.
        @Suppress("UNCHECKED_CAST")
        val row = HistorySheetItemsContent(list, type, colors) as (@Composable LazyItemScope.(Int) -> Unit)
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            items(
                list.size,
                key = HistorySheetItemsKey({ it.id }, list),
                contentType = HistorySheetItemsContentType(HistorySheetItemsNoKey.INSTANCE, list),
                itemContent = row,
            )
            // The foot asks for more with `list.size` as the offset, so pages continue where the
            // loaded records end.
            item("foot") { RecordsFoot(list.size, total, loading, error, colors.accent) { load(list.size) } }
        }
    }
}
