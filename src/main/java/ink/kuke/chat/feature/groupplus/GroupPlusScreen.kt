/*
 * Renders the group upgrade page for one conversation. GroupPlusScreen loads the plan catalogue
 * and the group's current plan as one pair through a cached loader, turning a 404 into a null
 * result. It reloads when realtime events for this conversation call for it, and it switches
 * between the upgrade body and a paged purchase history. PlusBody lays out a loaded pair: it finds
 * the effective tier, lets the user page through the paid tier cards and pick month or year
 * billing, and reports the shown tier's key through onSelectTier; purchase intents, the purchase
 * sheet and its success overlay are handled back in GroupPlusScreen. The remaining functions are
 * shared pieces (notes, buttons, quota meters, tier cards, record rows) and formatters for coins,
 * limits, byte sizes, local times and countdowns.
 */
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
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlin.math.max
import androidx.compose.animation.animateColorAsState
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.border
import ink.kuke.chat.ui.components.softShadow
import kotlin.math.roundToLong
import androidx.compose.runtime.mutableIntStateOf
import ink.kuke.chat.core.net.userMessage
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.unit.Dp
import ink.kuke.chat.core.ui.parseInstant
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Entry screen for one conversation's upgrade page. The billing period starts at "month" and the
 * pending purchase intent starts null. Both are held as MutableState objects and handed whole to
 * GroupPlusContent, so a change made there is seen here when the sheet is drawn. The success
 * record (done) and recordsMode stay local to this composable.
 */
@Composable
fun GroupPlusScreen(graph: AppGraph, conversationId: Long, reason: String? = null) {
    val nav = LocalAppNav.current
    // The API wrapper is rebuilt only when the graph instance changes; conversationId does not
    // affect it.
    val api = remember(graph) { GroupPlusApi(graph) }
    // The loader is keyed by conversationId and backed by a screen-cache slot named per group,
    // e.g. "groupplus.42" for conversation 42, so each group keeps its own cached pair. Plans are
    // fetched before info. A 404 from either call makes the whole result null; any other
    // ApiException status is rethrown to the loader.
    val loader = rememberLoader<Pair<PlusPlans, PlusInfo>?>(conversationId, slot = graph.screenCache.slot("groupplus.$conversationId")) {
        try { api.plans() to api.info(conversationId) }
        catch (e: ApiException) { if (e.status == 404) null else throw e }
    }
    // The conversation is looked up in the live list on every recomposition. When it is not in the
    // list, the title falls back to the generic group label.
    val conversation = graph.conversations.items.collectAsState().value.firstOrNull { it.id == conversationId }
    val name = conversation?.name() ?: "群聊"
    val periodState = remember { mutableStateOf("month") }
    val purchaseState = remember { mutableStateOf<PurchaseIntent?>(null) }
    var purchase by purchaseState
    var done by remember { mutableStateOf<PurchaseDone?>(null) }
    var recordsMode by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()

    // Keyed by conversationId, so switching groups cancels the old collection and starts a new one
    // bound to the new loader.
    LaunchedEffect(conversationId) {
        val plusUpdates = GroupPlusUpdateCollector(conversationId, loader)
        graph.realtime.events.collect { event ->
            plusUpdates.emit(event)
            // Every event reaches the update collector first. Only message.created events whose
            // conversation_id matches this group go past this check.
            if (event.type != "message.created" || event.data.long("conversation_id") != conversationId) return@collect
            // A system message in this group reloads the whole plans and info pair.
            if (event.data.str("type") == "system") loader.load()
        }
    }
    val data = loader.data
    val canPurchase = data?.second?.canPurchase == true
    // The bar title appears once the content has scrolled past 56dp, converted to pixels with the
    // current density; at density 3.0 that threshold is 168px.
    val scrolled = scroll.value > with(LocalDensity.current) { 56.dp.toPx() }
    // In records mode, system back only leaves records mode. Outside it no handler is registered
    // here, so back goes to whatever handler is next in the chain.
    if (recordsMode) {
        BackHandler { recordsMode = false }
    }
    // The records entry is offered only while the upgrade body is shown and the loaded info allows
    // purchasing. When no pair has loaded yet, canPurchase is false and the slot is empty.
    PlusPage(
        title = if (recordsMode) "购买记录" else "群升级",
        showTitle = recordsMode || scrolled,
        onBack = { if (recordsMode) recordsMode = false else nav.back() },
        trailing = if (!recordsMode && canPurchase) ({ PlusTextAction("购买记录") { recordsMode = true } }) else null,
    ) {
        // Records mode replaces the whole body. return@PlusPage skips the loader box, the sheet
        // and the overlay below.
        if (recordsMode) {
            RecordsView(api, conversationId)
            return@PlusPage
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            LoadBox(loader) { loaded ->
                GroupPlusContent(name, reason.orEmpty(), scroll, nav, conversationId, periodState, purchaseState)(loaded)
            }
            // The sheet needs both halves of the loaded pair. If plans or info is missing, the
            // intent stays set but nothing is drawn until a later load supplies them.
            purchase?.let { intent ->
                val plans = data?.first ?: return@let
                data.second ?: return@let
                // The first three callbacks all clear the intent: plain dismissal, going to the
                // shop, or opening the "security" settings page. Navigation happens after the
                // intent is cleared.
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
                    // On success the intent is cleared and the updated info and action are kept
                    // for the overlay. The pair is then reloaded, and the conversation list is
                    // asked to refresh with a zero argument.
                    done = PurchaseDone(updated, action)
                    loader.load()
                    graph.conversations.refreshSoon(0)
                }
            }
            // The overlay stays up until its own dismiss callback clears done. It is drawn after
            // the sheet, so it sits above it.
            done?.let { PurchaseSuccessOverlay(it.info, it.action) { done = null } }
        }
    }
}


/**
 * This overload, keyed by gid, only installs a back handler. While overlayOpen is true, back
 * clears it; otherwise back calls nav.back().
 */
@Composable
fun GroupPlusScreen(gid: Long, nav: AppNav) {
    var errorText by remember { mutableStateOf<String?>(null) }
    var purchaseIntent by remember { mutableStateOf<PurchaseIntent?>(null) }
    var donePurchase by remember { mutableStateOf<PurchaseDone?>(null) }
    var overlayOpen by remember { mutableStateOf(false) }

    // 浮层打开时,返回先关闭浮层;否则退出本页
    val backOrClose: () -> Unit = remember(nav) {
        {
            if (overlayOpen) {
                overlayOpen = false
            } else {
                nav.back()
            }
        }
    }
    BackHandler(onBack = backOrClose)
}

@Composable
private fun PlusPage(
    title: String,
    showTitle: Boolean,
    onBack: () -> Unit,
    trailing: (@Composable () -> Unit)?,
    content: @Composable () -> Unit,
) {
    // Page frame: a fixed 56dp top bar under the status bar holds a back button, a fading title
    // and an optional trailing slot. A hairline divider follows, then the content fills the rest.
    val c = KcTheme.colors
    val ink = plusInk()
    // 标题随 showTitle 淡入淡出
    val titleAlpha by animateFloatAsState(if (showTitle) 1f else 0f, tween(160), label = "plusTitle")
    Column(Modifier.fillMaxSize().background(c.panel), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A single interaction source feeds both the 0.90 press scale and the click. The
            // default indication is turned off, so the scale is the only press feedback.
            val backSrc = rememberInteraction()
            Box(
                Modifier
                    .size(44.dp)
                    .pressScale(backSrc, 0.90f)
                    .clip(CircleShape)
                    .clickable(interactionSource = backSrc, indication = null, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.chevronLeft, ink.ink, size = 24.dp, contentDescription = "返回")
            }
            // weight(1f) gives the title all the space between the back button and the trailing
            // action. It keeps its place in the layout even at alpha 0, so the trailing action
            // never shifts.
            Text(
                title,
                Modifier
                    .weight(1f)
                    .alpha(titleAlpha),
                color = ink.ink,
                style = KcTheme.type.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (trailing != null) trailing()
        }
        // 标题栏分隔线:与标题同步淡入淡出
        Box(Modifier.fillMaxWidth().height(1.dp).alpha(titleAlpha).background(ink.line))
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { content() }
    }
}

@Composable
private fun PlusTextAction(label: String, onClick: () -> Unit) {
    // A pill-shaped text button. clip comes before clickable so the ripple is rounded, and the
    // padding after clickable widens the touch area beyond the text.
    val ink = plusInk()
    Text(
        label,
        Modifier
            .padding(end = 8.dp)
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = ink.sub,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.W500,
    )
}

@Composable
internal fun PlusBody(
    plans: PlusPlans,
    info: PlusInfo,
    subtitle: String,
    upgradeReason: String,
    period: String,
    scrollState: androidx.compose.foundation.ScrollState,
    onPeriodChange: (String) -> Unit,
    onSelectTier: (String) -> Unit,
    onManage: () -> Unit,
) {
    // Stateless body: the period, the scroll position and every action come from the caller. The
    // effective tier is derived from info, the paid tiers are laid out in a pager, and the card
    // currently shown drives the guidance note and the bottom purchase bar.
    val scope = rememberCoroutineScope()
    // 档位按 rank 升序(不含 free)
    val pagerTiers = remember(plans) {
        plans.tiers.filter { it.key != "free" }.sortedBy { it.rank }
    }
    val freeTier: PlusTierSpec? = plans.tiers.firstOrNull { it.key == "free" }
    // effective() takes both the stored tier and its expiry, so effTier can differ from info.tier.
    // Every comparison below uses effTier and its rank, not the raw tier.
    val effTier = PlusTiers.effective(info.tier, info.expiresAt)
    val effRank = PlusTiers.rank(effTier)
    // True when any tier, free included, has a temporary-file size limit. It adds a temp-file perk
    // row to every card and shows the explanation box.
    val anyEnableTempFiles = plans.tiers.any { it.fileTempMaxBytes != null }
    // The pager opens on the first paid tier ranked above the effective one. With pagerTiers [pro,
    // pro_plus, max], ranks rising strictly, and an effective pro, that is index 1. With no higher
    // tier it opens on the last card. coerceAtLeast(0) turns -1 into 0 when the list is empty.
    val firstUpgrade = pagerTiers.indexOfFirst { PlusTiers.rank(it.key) > effRank }
    val initialRealIndex = (if (firstUpgrade >= 0) firstUpgrade else pagerTiers.lastIndex).coerceAtLeast(0)
    // The initial page is used only when the pager state is first created. A later change to the
    // effective tier does not move the pager.
    val pagerState = rememberPagerState(initialPage = initialRealIndex, pageCount = { pagerTiers.size })
    // The shown tier follows the pager's current page, so the note and the buy bar update while
    // the user swipes. It is null only when there are no paid tiers.
    val displayedTier = pagerTiers.getOrNull(pagerState.currentPage)
    val displayedRank = PlusTiers.rank(displayedTier?.key)
    val permanent = PlusTiers.isPermanent(effTier, info.expiresAt, info.permanent)
    // Buying needs all three: permission from info, sales enabled in the catalogue, and a plan
    // that is not permanent.
    val canBuy = info.canPurchase && plans.enabled && !permanent
    // 同档位续期不算降级(区别于"存在任何低档位")
    val downgrade = displayedTier != null && effTier != "free" && displayedRank < effRank
    val year = period == "year"

    Column(Modifier.fillMaxSize()) {
        // The scroll area takes the height left over by the buy bar. When no bar will be drawn, it
        // pads for the navigation bar itself; otherwise the bar does.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollState)
                .then(if (!canBuy) Modifier.navigationBarsPadding() else Modifier),
        ) {
            // 标题 + 副标题
            Column(Modifier.padding(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 18.dp)) {
                Text("群升级", color = plusInk().ink, fontSize = 24.sp, fontWeight = FontWeight.W600, letterSpacing = (-0.025).em, lineHeight = 30.sp)
                // 只占一行，超出部分截断
                Text(subtitle, Modifier.padding(top = 4.dp), color = plusInk().sub, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
            // 当前状态条
            StatusStrip(info, effTier, onManage)
            // 有升级原因时显示说明
            val reasonText = upgradeReasonText(upgradeReason)
            // upgradeReasonText returns null for an empty or unknown key, so this note shows only
            // for the four known reasons.
            if (reasonText != null) {
                PlusNote(
                    reasonText,
                    Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp),
                    icon = KcIcons.info,
                    strong = true,
                )
            }
            // 永久档位说明 / 服务总停提示
            if (permanent) {
                // These notes exclude each other and are checked in order: a permanent plan wins
                // over paused sales, which wins over missing purchase permission.
                PlusNote(
                    "这个群已经是永久 ${PlusTiers.label(effTier)}，不会到期，也不用再购买。下面是各档位的权益。",
                    Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp),
                    icon = KcIcons.info,
                )
            } else if (!plans.enabled) {
                PlusNote(
                    "群升级暂时停止购买，已有的档位照常生效。",
                    Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp),
                    tone = NoteTone.Warn,
                )
            } else if (!info.canPurchase) {
                // 无权购买：只能查看权益
                PlusNote(
                    "只有群主和管理员可以购买群升级，你可以在这里查看各档位的权益。",
                    Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp),
                )
            }

            // 标题行:选择档位 + 月/年 切换
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 26.dp, end = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("选择档位", Modifier.weight(1f), color = plusInk().ink, fontSize = 16.sp, fontWeight = FontWeight.W600, letterSpacing = (-0.01).em)
                // The switch only reports the chosen key. The period value itself lives with the
                // caller and comes back in as period.
                PeriodSwitch(period, plans, onPeriodChange)
            }

            // 档位卡，横向翻页
            if (pagerTiers.isNotEmpty()) {
                // Each page spans the width minus 36dp on each side, so neighbouring cards peek in
                // with 12dp gaps. GroupPlusPage draws each page from the tier list, period,
                // effective tier, pager state and the scope remembered above.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    contentPadding = PaddingValues(horizontal = 36.dp),
                    pageSpacing = 12.dp,
                    verticalAlignment = Alignment.Top,
                ) { page ->
                    with(GroupPlusPage(pagerTiers, plans, period, anyEnableTempFiles, effTier, pagerState, scope)) { invoke(page) }
                }
            }

            // 临时文件说明
            if (anyEnableTempFiles) {
                // The explanation box fills plans.fileTempTtlHours into its text, so the hour
                // count comes from the catalogue.
                Row(
                    Modifier.padding(horizontal = 20.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp)).background(plusInk().wash)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    KcIcon(KcIcons.clock, plusInk().ink, Modifier.padding(top = 3.dp), 14.dp)
                    val annotated = buildAnnotatedString {
                        withStyle(SpanStyle(color = plusInk().ink, fontWeight = FontWeight.W600)) { append("临时文件 ") }
                        append("保存 ${plans.fileTempTtlHours} 小时，不占群空间。Pro 群的文件都是临时文件；Pro+ 和 MAX 的群空间用完后，也能继续传临时文件。")
                    }
                    Text(annotated, Modifier.padding(start = 8.dp), color = plusInk().sub, fontSize = 12.5.sp, lineHeight = 20.sp)
                }
            }

            // The free-tier summary appears only when the catalogue contains a tier keyed "free".
            freeTier?.let {
                Text(
                    "免费版：${formatLimit(it.memberLimit)} 人 · ${formatLimit(it.messageLimit)} 条云端消息 · 精华 ${formatLimit(it.featuredLimit)} 条 · 不含群文件",
                    Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp),
                    color = plusInk().faint, fontSize = 12.sp, lineHeight = 18.sp,
                )
            }

            // 按当前展示的档位给出防降级 / 续期 / 升级提示
            val showDetail = canBuy && displayedTier != null
            // Picks at most one note for the shown card, and none when buying is off. Order
            // matters: downgrade first, then the same tier (renewal), then a higher tier
            // (upgrade). From free no branch matches, so no note shows. displayedTier is non-null
            // in these branches because showDetail requires it.
            val (noteTone, noteText) = when {
                !showDetail -> null to null
                downgrade -> NoteTone.Warn to "当前 ${PlusTiers.label(effTier)} 还没到期，到期之前不能购买更低的档位。"
                effTier != "free" && displayedTier!!.key == effTier ->
                    NoteTone.Info to "购买同档位是续期：在原来的到期时间上顺延。"
                effTier != "free" && displayedRank > effRank ->
                    NoteTone.Info to "升级立即生效，原档位剩余的时间会作废；确认前会告诉你具体天数。"
                else -> null to null
            }
            if (noteTone != null && noteText != null) {
                Row(Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp), verticalAlignment = Alignment.Top) {
                    // Maps tone to colour. Only Info uses the info icon; the other tones use the
                    // alert icon.
                    val c = when (noteTone) {
                        NoteTone.Warn -> plusInk().warn
                        NoteTone.Danger -> plusInk().bad
                        NoteTone.Info -> plusInk().sub
                    }
                    val icon: ImageVector = if (noteTone == NoteTone.Info) KcIcons.info else KcIcons.alertCircle
                    KcIcon(icon, c, Modifier.padding(top = 2.5.dp), 14.dp)
                    Text(noteText, Modifier.padding(start = 7.dp), color = c, fontSize = 12.5.sp, lineHeight = 19.sp)
                }
            }

            Spacer(Modifier.height(28.dp))
        }

        // 底部购买栏：可购买且有展示档位时才显示
        // 文案 / 目标档 / 价格全部跟随"当前展示档"动态变化
        if (canBuy && displayedTier != null) {
            // The bar always prices the card currently shown: priceYear when period is "year",
            // otherwise priceMonth.
            val target = displayedTier
            val price = if (year) target.priceYear else target.priceMonth
            // From free the label opens the tier, and the same key renews it. Any other key reads
            // as an upgrade, including a lower tier, whose button is then drawn disabled.
            val buttonText = when {
                effTier == "free" -> "开通 ${PlusTiers.label(target.key)}"
                target.key == effTier -> "续期 ${PlusTiers.label(target.key)}"
                else -> "升级到 ${PlusTiers.label(target.key)}"
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(plusInk().line))
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding()
                    .padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        "${PlusTiers.label(target.key)} · ${if (year) "年付" else "月付"}",
                        color = plusInk().sub, fontSize = 12.sp, lineHeight = 14.sp,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CoinMark(16.dp)
                        Text(
                            formatCoins(price), Modifier.padding(start = 6.dp),
                            color = plusInk().ink, fontSize = 18.sp, fontWeight = FontWeight.W600,
                            letterSpacing = (-0.02).em, lineHeight = 20.sp,
                        )
                    }
                }
                Spacer(Modifier.width(16.dp))
                // The click lambda is remembered per target and callback, so it keeps the same
                // identity across recompositions while the shown card stays the same.
                val buy = remember(target, onSelectTier) { { onSelectTier(target.key) } }
                // Enabled unless the shown card is a downgrade. Renewals and upgrades stay
                // clickable.
                PlusButton(buttonText, buy, Modifier.weight(1f), !downgrade)
            }
        }
    }
}

private fun selectPlusTier(function: (String) -> Unit, spec: PlusTierSpec) {
    function(spec.key)
}

/**
 * Maps an upgrade reason key ("members", "messages", "files", "featured") to its explanation. Null
 * and any other key give null.
 */
fun upgradeReasonText(reason: String?): String? = when (reason) {
    "members" -> "群人数已经满了：升级后可以容纳更多成员。"
    "messages" -> "升级后，云端会保留更多聊天记录。"
    "files" -> "群文件需要 Pro 及以上的档位才能使用。"
    "featured" -> "精华消息已经达到上限：升级后可以保存更多精华。"
    else -> null
}

@Composable
internal fun PlusUnavailable() {
    // Centred placeholder for groups where upgrades are unavailable. The column scrolls, so the
    // icon and both texts still fit on a short screen.
    val ink = plusInk()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(ink.wash2), contentAlignment = Alignment.Center) {
            KcIcon(KcIcons.sparkles, ink.ink, size = 28.dp)
        }
        Text("群升级暂未开放", color = ink.ink, fontSize = 18.sp, fontWeight = FontWeight.W600, modifier = Modifier.padding(top = 18.dp))
        Text(
            "更大的群、群文件和更长的云端记录正在路上，敬请期待。",
            color = ink.sub, fontSize = 13.5.sp, textAlign = TextAlign.Center, lineHeight = 20.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

// Plan status strip: the current tier tag, its expiry text, member, featured and file quota meters,
// and the file grace-period notice.
@Composable
private fun StatusStrip(info: PlusInfo, tier: String, onClick: () -> Unit) {
    // The tier passed in is already the effective one. Permanence is worked out again from it
    // here.
    val ink = plusInk()
    val limits = info.limits
    val usage = info.usage
    val expiresAt = info.expiresAt
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(ink.wash)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("当前", color = ink.sub, fontSize = 13.sp)
            Spacer(Modifier.width(10.dp))
            if (tier == "free") Text("免费版", color = ink.ink, fontSize = 13.sp, fontWeight = FontWeight.W600)
            else PlusTierTag(tier)
            Spacer(Modifier.width(10.dp))
            val permanent = PlusTiers.isPermanent(tier, expiresAt, info.permanent)
            // No countdown is computed for a permanent plan. For other plans it is null once the
            // expiry has passed or cannot be parsed.
            val remaining = if (permanent) null else remainingText(expiresAt)
            Text(
                buildAnnotatedString {
                    // Expiry text is chosen in order: free, then permanent, then no expiry date,
                    // otherwise "remaining · date". The remaining part is dropped when
                    // remainingText returned null.
                    when {
                        tier == "free" -> append("升级后立即生效")
                        permanent -> withStyle(SpanStyle(color = ink.ink, fontWeight = FontWeight.W600)) {
                            append("永久 · 不会到期")
                        }
                        expiresAt == null -> append("生效中")
                        else -> {
                            if (remaining != null) {
                                append("还剩 ")
                                withStyle(SpanStyle(color = ink.ink, fontWeight = FontWeight.W600)) { append(remaining) }
                                append(" · ")
                            }
                            append("${plusTime(expiresAt)} 到期")
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                color = ink.sub,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The member bar's limit is 0 when members are unlimited or no limit is set. Meter
            // draws a limit of 0 as an empty bar, while the text comes from memberText.
            Meter(
                "成员",
                limits.memberText(usage.memberCount, ::formatLimit),
                usage.memberCount.toLong(),
                if (limits.unlimitedMembers) 0 else limits.memberLimit?.toLong() ?: 0,
                Modifier.weight(1f)
            )
            // Featured counts use formatLimit, so a limit of 50000 reads as the short ten-thousand
            // form.
            Meter("精华", "${formatLimit(usage.featuredCount)} / ${formatLimit(limits.featuredLimit)}", usage.featuredCount.toLong(), limits.featuredLimit.toLong(), Modifier.weight(1f))
            val fileQuota = limits.fileQuotaBytes
            // All three file meter variants share one clickable modifier that calls onClick, the
            // same callback used by the grace notice's manage link.
            val fileModifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onClick)
            // Three file states: enabled with a positive quota shows used over quota, enabled
            // without one shows a muted temp-only meter, and disabled shows a locked meter. Both
            // of the last two pass 0 for used and limit.
            if (limits.fileEnabled && fileQuota != null && fileQuota > 0) {
                Meter("群文件", "${formatBytes(usage.fileBytesUsed)} / ${formatBytes(fileQuota)}", usage.fileBytesUsed, fileQuota, fileModifier)
            } else if (limits.fileEnabled) {
                Meter("群文件", "仅临时文件", 0, 0, fileModifier, muted = true)
            } else {
                Meter("群文件", "未解锁", 0, 0, fileModifier, muted = true, locked = true)
            }
        }
        // The grace notice shows only when the file state is "grace". The date clause is left out
        // when graceUntil is null.
        if (info.files.state == "grace") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "群文件宽限期：${info.files.fileCount} 个文件（${formatBytes(info.files.usedBytes)}），${info.files.graceUntil?.let { "${plusTime(it)} 前可下载、删除，不能上传；" }.orEmpty()}续费后恢复",
                    modifier = Modifier.weight(1f),
                    color = ink.warn,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
                Text(
                    "管理",
                    modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(50)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
                    color = ink.ink,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.W600
                )
            }
        }
    }
}

// This part of the file holds the meter composable: a caption, a title with an
// optional lock icon, and a thin bar filled to the ratio of used to limit.
@Composable
private fun Meter(
    caption: String,
    title: String,
    used: Long,
    limit: Long,
    modifier: Modifier,
    muted: Boolean = false,
    locked: Boolean = false,
) {
    // A captioned quota bar: the title line can carry a lock icon, and the bar fills to used over
    // limit.
    val ink = plusInk()
    // The ratio is clamped to 0..1, and a zero or negative limit gives 0. For example, 450 of 500
    // gives 0.9, and 600 of 500 is clamped to 1.
    val progress = if (limit > 0) (used.toFloat() / limit).coerceIn(0f, 1f) else 0f
    // Any nonzero usage fills at least 3% of the bar, so small usage stays visible: 1 of 1000 is
    // 0.001 but draws 0.03. Zero usage draws nothing. The fill eases with a non-bouncy,
    // low-stiffness spring.
    val animated by
        animateFloatAsState(
            targetValue = if (used > 0) max(progress, 0.03f) else 0f,
            animationSpec =
                spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness = 120f,
                ),
            label = "meter",
        )
    // Colour follows the real ratio, not the animated one. From 0.9 up it is the bad colour and
    // from 0.75 the warning colour: 450/500 = 0.9 is bad, 400/500 = 0.8 is warning.
    val tone =
        when {
            progress >= 0.9f -> ink.bad
            progress >= 0.75f -> ink.warn
            else -> ink.ink
        }
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = caption,
            color = ink.sub,
            fontSize = 11.5.sp,
            lineHeight = 14.sp,
            maxLines = 1,
        )
        Row(
            modifier = Modifier.padding(top = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (locked) {
                KcIcon(KcIcons.lock, ink.faint, modifier = Modifier.padding(end = 3.dp), size = 11.dp)
            }
            Text(
                text = title,
                color = if (muted) ink.faint else ink.ink,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
                fontWeight = if (muted) FontWeight.W500 else FontWeight.W600,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The track is a 3dp rounded bar. The inner box is sized with fillMaxWidth(animated), so
        // its width is the animated fraction of the track.
        Box(
            modifier =
                Modifier
                    .padding(top = 7.dp)
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RoundedCornerShape(50))
                    .background(ink.wash2),
        ) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth(animated)
                        .height(3.dp)
                        .clip(RoundedCornerShape(50))
                        .background(tone),
            )
        }
    }
}

@Composable
private fun PeriodSwitch(period: String, plans: PlusPlans, onSelect: (String) -> Unit) {
    // Month/year pill switch. Only the year option can carry a months-saved badge.
    val c = plusInk(); val colors = KcTheme.colors
    // Months saved = months in a year (yearDays / monthDays, rounded, at least 1) minus
    // yearMonthsPaid, floored at 0. With 365 and 30 days that is 12.17, rounded to 12; with 10
    // months paid the badge shows 2. Raising monthDays to at least 1 keeps the division defined.
    val yearOff = (maxOf(1, (plans.yearDays.toFloat() / plans.monthDays.coerceAtLeast(1)).roundToInt()) - plans.yearMonthsPaid).coerceAtLeast(0)

    Row(
        Modifier.clip(RoundedCornerShape(50)).background(c.wash2).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The keys passed to onSelect are exactly "month" and "year", the same strings PlusBody
        // and TierCard compare against.
        for ((k, label) in listOf("month" to "月付", "year" to "年付")) {
            val sel = period == k
            // Selected in dark mode: translucent ink. Selected in light mode: the panel colour,
            // plus a 1.5dp shadow below. Unselected: transparent. Colour changes animate over
            // 160ms.
            val bg by animateColorAsState(
                when {
                    !sel -> Color.Transparent
                    c.dark -> c.ink.copy(alpha = 0.14f)   // dark：内亮面托出
                    else -> colors.panel                  // light：overlay 同款，非强调主色
                },
                tween(160), label = "period"
            )
            Row(
                Modifier.height(30.dp)
                    // light 下选中的白胶囊用一点轻阴影托出
                    .shadow(if (sel && !c.dark) 1.5.dp else 0.dp, RoundedCornerShape(50))
                    .clip(RoundedCornerShape(50))
                    .background(bg)
                    .clickable { onSelect(k) }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(label, color = if (sel) c.ink else c.sub, fontSize = 13.sp, fontWeight = if (sel) FontWeight.W600 else FontWeight.W500)
                // 省掉的月数：一年折合的月数减去年付实付的月数
                if (k == "year" && yearOff > 0) {
                    Text(
                        "省 $yearOff 个月",
                        Modifier.padding(start = 5.dp),
                        color = if (sel) c.ink else c.sub,
                        fontSize = 11.sp, fontWeight = FontWeight.W500
                    )
                }
            }
        }
    }
}

/* ———————————————————— 当前计划卡 ———————————————————— */

private fun tierLine(key: String): String = when (key) {
    "pro_plus" -> "专属群空间，资料长久保存"
    "max" -> "为大型社区打造的旗舰档位"
    "pro" -> "更大的群，更久的聊天记录"
    else -> ""
}

// ─── Per-tier content ──────────────────────────────────────────────────────────

@Composable
internal fun TierCard(
    spec: PlusTierSpec,
    plans: PlusPlans,
    period: String,
    showTemp: Boolean,
    isCurrent: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // One tier card: name with an optional crown for "max", a badge when current, and a radio
    // mark, then a tagline, a price, a secondary price line and the perk list.
    val ink = plusInk()
    val colors = KcTheme.colors
    val yearly = period == "year"
    // How many billing months fit in one year; used for the per-month price of a yearly plan.
    val monthsPerYear = max(1, (plans.yearDays.toFloat() / plans.monthDays.coerceAtLeast(1)).roundToInt())
    // The large price follows the period. The secondary line below always shows the other view of
    // the same tier.
    val price = if (yearly) spec.priceYear else spec.priceMonth
    val shape = RoundedCornerShape(18.dp)

    // Selection animates stroke colour, stroke width and lift over 200–220ms. lift multiplies the
    // shadow alpha, so an unselected card casts no shadow.
    val stroke by animateColorAsState(
        if (selected) ink.ink else ink.line,
        tween(200),
        label = "cardStroke",
    )
    val strokeWidth by animateDpAsState(
        if (selected) 1.5.dp else 1.dp,
        tween(200),
        label = "cardStrokeWidth",
    )
    val lift by animateFloatAsState(
        if (selected) 1f else 0f,
        tween(220),
        label = "cardLift",
    )
    val source = rememberInteraction()

    // Modifier order matters: the shadow is drawn before the clip so it can spread outside the
    // shape. The panel background comes next, then a faint ink tint in dark mode, then the border
    // on the same shape, then a click without indication.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .softShadow(
                14.dp,
                16.dp,
                Color.Black.copy(alpha = (if (ink.dark) 0.3f else 0.11f) * lift),
                18.dp,
            )
            .clip(shape)
            .background(colors.panel)
            .background(if (ink.dark) ink.ink.copy(alpha = 0.025f) else Color.Transparent)
            .border(strokeWidth, stroke, shape)
            .clickable(source, null, onClick = onClick)
            .padding(start = 22.dp, top = 22.dp, end = 20.dp, bottom = 22.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (spec.key == "max") {
                CrownMark(ink.ink, 15.dp, Modifier.padding(end = 6.dp))
            }
            Text(
                PlusTiers.label(spec.key),
                color = ink.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.W600,
                letterSpacing = (-0.015).em,
                lineHeight = 22.sp,
            )
            if (isCurrent) {
                Text(
                    "\u5f53\u524d",
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ink.wash2)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = ink.sub,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.W500,
                    lineHeight = 13.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            Radio(selected)
        }

        Text(
            tierLine(spec.key),
            modifier = Modifier.padding(top = 6.dp),
            color = ink.sub,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )

        Row(
            modifier = Modifier.padding(top = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoinMark(18.dp)
            Text(
                formatCoins(price),
                modifier = Modifier.padding(start = 7.dp),
                color = ink.ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.W600,
                letterSpacing = (-0.035).em,
                lineHeight = 36.sp,
            )
            Text(
                if (yearly) "/ \u5e74" else "/ \u6708",
                modifier = Modifier
                    .align(Alignment.Bottom)
                    .padding(start = 6.dp, bottom = 5.dp),
                color = ink.sub,
                fontSize = 12.5.sp,
            )
        }

        // On yearly billing the secondary line is priceYear divided by monthsPerYear and rounded:
        // 720 over 12 months gives 60. On monthly billing it shows the full yearly price.
        Text(
            if (yearly) {
                "\u6298\u5408\u6bcf\u6708 ${formatCoins((spec.priceYear.toDouble() / monthsPerYear).roundToLong())} \u5e01"
            } else {
                "\u5e74\u4ed8 ${formatCoins(spec.priceYear)} \u5e01"
            },
            modifier = Modifier.padding(top = 8.dp),
            color = ink.sub,
            fontSize = 12.5.sp,
        )

        Box(
            modifier = Modifier
                .padding(top = 20.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(ink.line),
        )

        Column(
            modifier = Modifier.padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // perksOf gives the rows in a fixed order. showTemp decides whether the temp-file row
            // is included.
            for (perk in perksOf(spec, showTemp)) {
                PerkRow(perk)
            }
        }
    }
}

@Composable
private fun Radio(selected: Boolean) {
  // Filled with ink and showing a check when selected. Otherwise transparent, with a lineStrong
  // ring of the same 1.5dp width.
  val t = plusInk()
  val fill by animateColorAsState(
      if (selected) t.ink else Color.Transparent,
      animationSpec = tween(180),
      label = "radio",
  )
  Box(
      modifier =
          Modifier.size(20.dp).clip(CircleShape).background(fill)
              .border(1.5.dp, if (selected) Color.Transparent else t.lineStrong, CircleShape),
      contentAlignment = Alignment.Center,
  ) {
    if (selected) KcIcon(KcIcons.check, tint = t.onInk, size = 12.dp)
  }
}

@Composable
private fun PerkRow(perk: PlusPerk) {
  val t = plusInk()
  // Icon, label and value share one vertical middle; locked perks show a lock and muted value.
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    KcIcon(if (perk.off) KcIcons.lock else perk.icon, t.faint, size = 15.dp)
    // The label takes the remaining width, which pins the value to the right edge. Both texts stay
    // on one line.
    Text(
        perk.label,
        Modifier.weight(1f).padding(start = 10.dp),
        color = t.sub,
        fontSize = 13.sp,
        maxLines = 1,
    )
    Text(
        perk.value,
        color = if (perk.off) t.faint else t.ink,
        fontSize = 13.sp,
        fontWeight = if (perk.off) FontWeight.W400 else FontWeight.W600,
        maxLines = 1,
    )
  }
}

/**
 * Used both as the request size and in the paging arithmetic, so the range label and the page
 * buttons stay in step with what is fetched.
 */
internal const val PLUS_RECORD_PAGE_SIZE: Int = 10

@Composable
private fun RecordsView(api: GroupPlusApi, conversationId: Long) {
    // Paged purchase history. The current page stays on screen while the next one loads, and
    // errors show full screen or inline depending on whether a page exists.
    val ink = plusInk()
    var offset by remember { mutableIntStateOf(0) }
    var retry by remember { mutableIntStateOf(0) }
    var page by remember { mutableStateOf<PlusRecordsPage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Changing offset or bumping retry restarts this effect, which cancels any fetch in flight.
    // The error is cleared first, but the old page stays until a new one arrives.
    LaunchedEffect(conversationId, offset, retry) {
        error = null
        runCatching { api.records(conversationId, PLUS_RECORD_PAGE_SIZE, offset) }
            .onSuccess { page = it }
            .onFailure { if (it is kotlin.coroutines.cancellation.CancellationException) throw it; error = it.userMessage() }
    }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            val current = page
            // The full-screen error with a retry button appears only when no page has loaded yet.
            // With a page already shown, the error appears as a small line under the list instead.
            if (error != null && current == null) {
                Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error!!, color = ink.bad, fontSize = 13.5.sp, textAlign = TextAlign.Center)
                    PlusButton("重试", { retry++ }, Modifier.padding(top = 14.dp), height = 36.dp)
                }
            } else if (current == null) {
                Text("加载中…", modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    color = ink.sub, fontSize = 13.5.sp, textAlign = TextAlign.Center)
            } else if (current.items.isEmpty()) {
                Text("还没有购买记录。", modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    color = ink.sub, fontSize = 13.5.sp, textAlign = TextAlign.Center)
            } else {
                current.items.forEachIndexed { index, record ->
                    RecordRow(record)
                    // Dividers go between rows only, not after the last one.
                    if (index < current.items.lastIndex) Box(
                        Modifier.padding(start = 20.dp).fillMaxWidth().height(1.dp).background(ink.line),
                    )
                }
            }
            if (error != null && page != null) Text(error!!, modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = ink.bad, fontSize = 12.5.sp)
        }
        // 底部分页条
        val current = page
        // The paging bar appears only when the total is more than one page.
        if (current != null && current.total > PLUS_RECORD_PAGE_SIZE) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(ink.line))
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Range label: offset 10 with total 23 gives "11–20 / 23", and offset 20 gives
                // "21–23 / 23" because minOf caps the end.
                Text("${offset + 1}–${minOf(offset + PLUS_RECORD_PAGE_SIZE, current.total)} / ${current.total}",
                    modifier = Modifier.weight(1f), color = ink.sub, fontSize = 12.5.sp)
                // Previous is clamped at 0. Next stays enabled while another page remains: offset
                // 20 with total 23 disables it.
                PlusButton("上一页", { offset = maxOf(0, offset - PLUS_RECORD_PAGE_SIZE) }, enabled = offset > 0, height = 34.dp)
                PlusButton("下一页", { offset += PLUS_RECORD_PAGE_SIZE }, enabled = offset + PLUS_RECORD_PAGE_SIZE < current.total, height = 34.dp)
            }
        }
    }
}

@Composable
/** 一行购买记录：左段「档位标签 + 操作 + 付费周期」+ 操作人与时间，右段「72 币」/「免费」。 */
private fun RecordRow(record: PlusRecord) {
    // One history row. The operation label, tier tag and period are on the left, and the amount or
    // the free label is on the right.
    val p = plusInk()
    // Source outranks action: "grant" and "revoke" sources get back-office labels whatever the
    // action is. An action not listed falls through to the opening label.
    val ops =
        when {
            record.source == "grant" -> "后台赠送"
            record.source == "revoke" -> "后台取消"
            record.action == "upgrade" -> "升级"
            record.action == "renew" -> "续期"
            record.action == "revoke" -> "取消"
            record.action == "grant" -> "赠送"
            else -> "开通"
        }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // newTier is preferred over tier. No tag is shown for a null, blank or "free"
                // value.
                val tier = record.newTier ?: record.tier
                if (!tier.isNullOrBlank() && tier != "free") PlusTierTag(tier, Modifier.padding(end = 8.dp), compact = true)
                Text(ops, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.W600)
                record.period?.let {
                    Text(
                        if (it == "year") "年付" else "月付",
                        Modifier.padding(start = 8.dp),
                        color = p.sub,
                        fontSize = 13.sp
                    )
                }
            }
            // The actor falls back to the back-office label when user is null. plusTime gives an
            // empty string for an unparsable time, leaving the separator at the end.
            Text(
                text = (record.user?.displayName ?: "后台") + " · " + plusTime(record.createdAt),
                Modifier.padding(top = 5.dp),
                color = p.faint,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Zero and negative amounts both show the free label.
        if (record.amount > 0) {
            CoinMark(14.dp)
            Text(
                formatCoins(record.amount),
                Modifier.padding(start = 5.dp),
                color = p.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.W600
            )
        } else {
            Text("免费", color = p.sub, fontSize = 13.sp)
        }
    }
}

/**
 * Locked text when files are disabled, quota text when the quota is positive, and the temp-file
 * text when files are enabled with a null or zero quota.
 */
private fun fileValue(spec: PlusTierSpec): String =
    if (!spec.fileEnabled) {
        "未解锁"
    } else if ((spec.fileQuotaBytes ?: 0L) > 0L) {
        "${formatBytes(spec.fileQuotaBytes!!)} 空间"
    } else {
        "临时文件"
    }

/**
 * Builds perks in a fixed order: members, messages, files, an optional temp-file row, and
 * featured. The files row is marked off when files are disabled.
 */
fun perksOf(spec: PlusTierSpec, showTemp: Boolean): List<PlusPerk> = buildList {
    add(PlusPerk(KcIcons.users, "群成员上限", "${formatLimit(spec.memberLimit)} 人"))
    add(PlusPerk(KcIcons.message, "云端消息", "${formatLimit(spec.messageLimit)} 条"))
    add(PlusPerk(KcIcons.folder, "群文件", fileValue(spec), off = !spec.fileEnabled))
    if (showTemp) {
        // A null or non-positive temp limit shows a dash and marks the row off. This is decided
        // per tier, even when another tier turned the row on.
        val tempMax = spec.fileTempMaxBytes?.takeIf { it > 0 }
        add(
            PlusPerk(
                KcIcons.clock,
                "临时文件",
                tempMax?.let { "单个 ${formatBytes(it)}" } ?: "—",
                off = tempMax == null
            )
        )
    }
    add(PlusPerk(KcIcons.star, "精华上限", "${formatLimit(spec.featuredLimit)} 条"))
}

/** 轻提示块。 */
@Composable
fun PlusNote(
    text: String,
    modifier: Modifier = Modifier,
    tone: NoteTone = NoteTone.Info,
    icon: ImageVector? = null,
    strong: Boolean = false,
) {
    // A rounded note block whose background and text colour come from its tone. The strong flag
    // raises the weight and, for Info, switches the text from sub to ink.
    val k = plusInk()
    // Warn and Danger use a translucent wash of their own colour. Info uses the neutral wash.
    val (bg, fg) = when (tone) {
        NoteTone.Warn -> k.warn.copy(alpha = 0.10f) to k.warn
        NoteTone.Danger -> k.bad.copy(alpha = 0.09f) to k.bad
        NoteTone.Info -> k.wash to if (strong) k.ink else k.sub
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            KcIcon(icon, tint = fg, size = 16.dp, modifier = Modifier.padding(end = 8.dp))
        }
        Text(text, color = fg, fontSize = 13.sp, fontWeight = if (strong) FontWeight.W500 else FontWeight.W400, lineHeight = 19.sp)
    }
}

/** 主按钮（实底深色，文字白色）；gated 时压暗。 */
@Composable
fun PlusButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
    height: Dp = 46.dp,
) {
    // Pill button. When disabled it fades to 0.28 alpha if primary and 0.5 otherwise, and the
    // clickable is disabled too, so taps are ignored. Text drops to 13.5sp below 44dp height, as
    // on the 34dp and 36dp buttons used for paging and retry.
    val k = plusInk()
    val src = rememberInteraction()
    Box(
        modifier = modifier
            .height(height)
            .widthIn(min = 64.dp)
            .pressScale(src, 0.98f)
            .alpha(if (enabled) 1f else if (primary) 0.28f else 0.5f)
            .clip(RoundedCornerShape(50))
            .background(if (primary) k.ink else k.wash2)
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (primary) k.onInk else k.ink,
            fontSize = if (height >= 44.dp) 15.sp else 13.5.sp,
            fontWeight = FontWeight.W600,
            letterSpacing = 0.01.em,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// --- 工具 ---

fun formatCoins(n: Long): String = String.format("%,d", n)

/** 体量上限人性化：≥1 万按「万」归一去掉多余尾零（15000→"1.5 万"、50000→"5 万"）。 */
fun formatLimit(n: Int): String =
    if (n >= 10000 && n % 1000 == 0) {
        // Only multiples of 1000 from 10000 up are shortened: 15000 becomes 1.5, 50000 becomes 5
        // with no decimal, while 12345 falls through to the grouped form "12,345". The formatting
        // uses the default locale.
        val w = n / 10000.0
        (if (w % 1.0 == 0.0) w.toInt().toString() else String.format("%.1f", w)) + " 万"
    } else {
        String.format("%,d", n)
    }

/**
 * Binary units. GB and MB keep one decimal but drop a trailing ".0": 2147483648 gives "2 GB" and
 * 1610612736 gives "1.5 GB". KB rounds to a whole number, so 1536 gives "2 KB". Anything under
 * 1024 is shown in plain bytes.
 */
fun formatBytes(b: Long): String = when {
    b >= 1024L * 1024 * 1024 -> String.format("%.1f GB", b / (1024.0 * 1024 * 1024)).replace(".0 ", " ")
    b >= 1024L * 1024 -> String.format("%.1f MB", b / (1024.0 * 1024)).replace(".0 ", " ")
    b >= 1024L -> String.format("%.0f KB", b / 1024.0)
    else -> "$b B"
}

/**
 * plusTime converts the parsed instant to the device's time zone and formats it with this pattern.
 * A null or unparsable input gives an empty string.
 */
private val PlusTimeFormat = java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
fun plusTime(iso: String?): String =
    parseInstant(iso)?.atZone(java.time.ZoneId.systemDefault())?.format(PlusTimeFormat) ?: ""

/** 倒计时文案（前端基于到期时刻计算）；已过期返回 null。 */
fun remainingText(until: String?): String? {
    // A null or unparsable expiry gives null, the same as an expired one.
    val end = parseInstant(until) ?: return null
    val ms = java.time.Duration.between(java.time.Instant.now(), end).toMillis()
    // An expiry exactly now or in the past gives null, which callers treat as "no countdown".
    if (ms <= 0) return null
    // Each unit rounds up, so any leftover counts as a full unit: 61 seconds shows as 2 minutes.
    // Under 60 minutes the text is in minutes.
    val min = (ms + 59_999) / 60_000
    if (min < 60) return "$min 分钟"
    // From 60 minutes the text switches to hours, rounded up: 90 minutes gives 2 hours.
    val h = (ms + 3_599_999) / 3_600_000
    if (h < 48) return "$h 小时"
    // From 48 rounded-up hours the text switches to days, rounded up: 50 hours gives 3 days, and
    // 47.5 hours gives 48 hours, so it shows 2 days.
    val d = (ms + 86_399_999) / 86_400_000
    return "$d 天"
}

// Small state readers and state writers that the screen's composables use for their values and
// their record list.

private fun meterValue(state: State<Float>): Float = state.value

private fun periodSwitchColor(state: State<Color>): Color = state.value

private fun tierColor(state: State<Color>): Color = state.value

private fun tierSize(state: State<Dp>): Dp = state.value

private fun tierFraction(state: State<Float>): Float = state.value

private fun radioColor(state: State<Color>): Color = state.value

private fun setRecordsTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRecordsFilter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRecordsPage(state: MutableState<PlusRecordsPage>, page: PlusRecordsPage) {
    state.value = page
}

private fun setRecordsCursor(state: MutableState<String?>, value: String?) {
    state.value = value
}
