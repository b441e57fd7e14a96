package ink.kuke.chat.feature.groupplus

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.feature.settings.rememberLoader
import ink.kuke.chat.feature.settings.LoadBox
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.SettingsPageRoute
import ink.kuke.chat.ui.shell.ShopRoute
import java.time.format.DateTimeFormatter

@Composable
fun GroupPlusScreen(graph: AppGraph, conversationId: Long, reason: String? = null) {
    val nav = LocalAppNav.current
    val api = remember(graph) { GroupPlusApi(graph) }
    // A 404 becomes null data instead of an error; any other ApiException is rethrown to the
    // loader. The cache slot is keyed per conversation.
    val loader = rememberLoader(conversationId, graph.screenCache.slot("groupplus.$conversationId")) {
        try { api.plans() to api.info(conversationId) }
        catch (e: ApiException) { if (e.status == 404) null else throw e }
    }
    val conversation = graph.conversations.items.collectAsState().value.firstOrNull { it.id == conversationId }
    val name = conversation?.name() ?: "群聊"
    var period by remember { mutableStateOf("month") }
    var purchase by remember { mutableStateOf<PurchaseIntent?>(null) }
    var done by remember { mutableStateOf<PurchaseDone?>(null) }
    var recordsMode by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()

    LaunchedEffect(conversationId) {
        graph.realtime.events.collect { event ->
            if (event.conversationId != conversationId) return@collect
            // Only system messages in this conversation trigger a reload, since plan status can
            // change through them.
            if (event.message?.messageType == "system") loader.load()
        }
    }
    val data = loader.data
    // A missing info counts as unable to purchase, which hides the records action.
    val canPurchase = data?.second?.canPurchase == true
    // The top bar appears once content scrolls past 56dp.
    val scrolled = scroll.value > with(LocalDensity.current) { 56.dp.toPx() }
    if (recordsMode) {
        // Registered only in records mode, so system back first leaves the records view before
        // leaving the screen.
        BackHandler { recordsMode = false }
    }
    PlusPage(
        title = if (recordsMode) "购买记录" else "群升级",
        showBar = recordsMode || scrolled,
        onBack = { if (recordsMode) recordsMode = false else nav.back() },
        action = if (!recordsMode && canPurchase) ({ PlusTextAction("购买记录") { recordsMode = true } }) else null,
    ) {
        if (recordsMode) {
            RecordsView(api, conversationId)
            return@PlusPage
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            LoadBox(loader) { loaded ->
                PlusContent(loaded, name, reason, scroll, nav, conversationId, period, { period = it }, { purchase = it })
            }
            purchase?.let { intent ->
                val plans = data?.first ?: return@let
                data.second ?: return@let
                PurchaseSheet(
                    api, conversationId, plans, intent,
                    { purchase = null },
                    {
                        purchase = null
                        nav.go(ShopRoute)
                    },
                    {
                        purchase = null
                        nav.go(SettingsPageRoute("security"))
                    },
                ) { updated, action ->
                    purchase = null
                    done = PurchaseDone(updated, action)
                    // Reloads this page's info, and asks for an immediate conversation list
                    // refresh so the upgrade shows there too.
                    loader.load()
                    graph.conversations.refreshSoon(0)
                }
            }
            done?.let { PurchaseSuccessOverlay(it.info, it.action) { done = null } }
        }
    }
}

private val PlusTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
