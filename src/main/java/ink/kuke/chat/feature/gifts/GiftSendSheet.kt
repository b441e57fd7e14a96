package ink.kuke.chat.feature.gifts

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.shop.ShopItem
import ink.kuke.chat.feature.shop.ShopOverview
import ink.kuke.chat.feature.shop.canRender
import ink.kuke.chat.ui.shell.GiftRecordsRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import java.time.Instant

private val CountPresets = listOf(1, 5, 10, 66, 99)

private fun giftableItems(shop: ShopOverview?): List<ShopItem> {
    val now = Instant.now()
    return (shop?.items ?: emptyList()).filter { item ->
        item.category in setOf("frame", "bubble") && item.price > 0 && !item.delisted &&
            (parseInstant(item.availableUntil)?.isAfter(now) ?: true) && canRender(item)
    }
}

@Composable
fun GiftSendSheet(
    graph: AppGraph,
    recipient: GiftRecipient?,
    conversationId: Long?,
    onChangeRecipient: (() -> Unit)?,
    onDismiss: () -> Unit,
    onSent: (GiftSendResult) -> Unit = {},
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val nav = LocalAppNav.current
    val haptic = LocalView.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val api = remember(graph) { GiftsApi(graph.api) }
    val giftCatalog by Gifts.catalog.collectAsStateWithLifecycle()

    // Starts true when a catalog is already held, so a cached catalog counts as tried.
    var catalogTried by remember { mutableStateOf(giftCatalog != null) }
    // The raw state objects are kept so refreshBalance can write shop, refreshing, error and
    // failure state from its coroutine.
    val shopState = remember { mutableStateOf<ShopOverview?>(null) }
    var shop by shopState
    var shopFailed by remember { mutableStateOf(false) }
    var tab by remember { mutableIntStateOf(0) }
    var giftKey by remember { mutableStateOf<String?>(null) }
    var itemSku by remember { mutableStateOf<String?>(null) }
    var count by remember { mutableIntStateOf(1) }
    // Keyed on the recipient id, so switching recipient resets the note, prefilled for a birthday.
    var note by remember(recipient?.id) { mutableStateOf(if (recipient?.birthday == true) "生日快乐！" else "") }
    var busy by remember { mutableStateOf(false) }
    var donated by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        Gifts.ensureCatalog(graph)
        catalogTried = true
    }

    val failureState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var failure by failureState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    val refreshErrorState = remember { mutableStateOf<String?>(null) }
    var refreshError by refreshErrorState
    var sent by remember { mutableStateOf<GiftRecord?>(null) }
    var ownedTick by remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) {
        runCatching { api.shop() }
            .onSuccess { overview ->
                shop = overview
                // A bound wallet that was never verified gets its balance refreshed right away
                if (overview.balance.bound && overview.balance.verifiedAt == null) {
                    refreshBalance(scope, refreshingState, refreshErrorState, failureState, api, shopState)
                }
            }
            .onFailure { shopFailed = true }
    }

    val gifts = giftCatalog?.gifts ?: emptyList()
    val items = remember(shop) { giftableItems(shop) }
    val limits = giftCatalog?.limits ?: GiftLimits()
    val charmLabel = giftCatalog?.charmLabel ?: "心意值"
    val selected = gifts.firstOrNull { it.key == giftKey } ?: gifts.firstOrNull()
    val selectedItem = items.firstOrNull { it.sku == itemSku }
    val to = recipient?.name ?: "对方"

    // Stays false until the first catalog load has been attempted, so the sheet does not show as
    // disabled while loading.
    val disabled = catalogTried && giftCatalog?.enabled != true
    val ccw = tab == 1 && shop != null
    val bound = shop?.balance
    // On the item tab the cost is the item price alone; count applies only to gifts.
    val targetCost = if (ccw) selectedItem?.price?.toInt() else selected?.let { it.price * count }
    // Only a positive gap counts: price 10 × count 5 = 50 against a balance of 30 gives a
    // shortfall of 20, and a balance of 80 gives 0.
    val shortfall = if (bound != null && targetCost != null) (targetCost - bound.balance).toDouble().coerceAtLeast(0.0) else 0.0
    // A server reply of insufficient_balance forces the top-up path even when the locally known
    // balance looks sufficient.
    val needsTopUp = shortfall > 0.0 || failure?.first == "insufficient_balance"
    val needsBind = bound?.bound == false || failure?.first == "ccw_not_bound"
    val after = if (bound != null && targetCost != null) bound.balance - targetCost else null
    val alreadyOwned = ccw && selectedItem != null && owns(recipient, ownedTick, selectedItem)
    val canSend = giftCatalog != null && !disabled && recipient != null && targetCost != null && !needsTopUp &&
        !alreadyOwned && !busy

    // Dismissal is ignored while a send is in flight.
    KcSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        maxHeight = 720.dp,
    ) {
        SheetHeader(
            if (sent == null) "送礼物" else "送到了",
            if (sent == null) {
                { onDismiss(); nav.go(GiftRecordsRoute) }
            } else null,
        )
        // A sent gift takes precedence over the bind prompt.
        AnimatedContent(
            targetState = when { sent != null -> 2; needsBind -> 1; else -> 0 },
            transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(120)) },
            label = "giftSheet",
        ) { state ->
        }
    }
}
