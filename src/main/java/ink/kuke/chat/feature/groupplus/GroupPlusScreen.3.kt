package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons

@Composable
private fun PlusBody(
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
    val scope = rememberCoroutineScope()
    // 档位按 rank 升序(不含 free)
    val pagerTiers = remember(plans) {
        // Recomputed only when plans changes, so pager indices stay stable across recompositions.
        plans.tiers.filter { it.key != "free" }.sortedBy { it.rank }
    }
    val freeTier: PlusTierSpec? = plans.tiers.firstOrNull { it.key == "free" }
    val effTier = PlusTiers.effective(info.tier, info.expiresAt)
    val effRank = PlusTiers.rank(effTier)
    // This checks every tier including free, so the temp-file explainer can appear even when only
    // free allows temp files.
    val anyEnableTempFiles = plans.tiers.any { it.fileTempMaxBytes != null }
    val firstUpgrade = pagerTiers.indexOfFirst { PlusTiers.rank(it.key) > effRank }
    // Open on the first tier ranked above the effective one, or on the last tier when nothing
    // ranks higher. With ranks [pro, pro+, max] and an effective pro, firstUpgrade is 1. An empty
    // list gives lastIndex -1, which coerceAtLeast turns into 0.
    val initialRealIndex = (if (firstUpgrade >= 0) firstUpgrade else pagerTiers.lastIndex).coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = initialRealIndex, pageCount = { pagerTiers.size })
    // getOrNull keeps this null-safe when the pager has no tiers and currentPage is still 0.
    val displayedTier = pagerTiers.getOrNull(pagerState.currentPage)
    val displayedRank = PlusTiers.rank(displayedTier?.key)
    val permanent = PlusTiers.isPermanent(effTier, info.expiresAt, info.permanent)
    // A purchase needs all three conditions: permission, service enabled, and a tier that is not
    // permanent.
    val canBuy = info.canPurchase && plans.enabled && !permanent
    // 同档位续期不算降级(区别于"存在任何低档位")
    val downgrade = displayedTier != null && effTier != "free" && displayedRank < effRank
    val year = period == "year"

    Column(Modifier.fillMaxSize()) {
        // Without the buy bar, the scrolling column takes the navigation-bar inset itself. With
        // the bar, the bar's own row applies it instead.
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
            if (reasonText != null) {
                PlusNote(
                    reasonText,
                    Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp),
                    icon = KcIcons.info,
                    spinning = true,
                )
            }
            // 永久档位说明 / 服务总停提示
            if (permanent) {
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
                PeriodSwitch(period, plans, onPeriodChange)
            }

            // 档位卡，横向翻页
            if (pagerTiers.isNotEmpty()) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    contentPadding = PaddingValues(horizontal = 36.dp),
                    pageSpacing = 12.dp,
                    verticalAlignment = Alignment.Top,
                ) { page ->
                    PlusPagerPage(
                        index = page,
                        tiers = pagerTiers,
                        plans = plans,
                        period = period,
                        anyTemp = anyEnableTempFiles,
                        effectiveTier = effTier,
                        pagerState = pagerState,
                        scope = scope,
                    )
                }
            }

            // 临时文件说明
            if (anyEnableTempFiles) {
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

            // The free tier is left out of the pager, so it is summarised here as a footnote
            // instead.
            freeTier?.let {
                Text(
                    "免费版：${formatLimit(it.memberLimit)} 人 · ${formatLimit(it.messageLimit)} 条云端消息 · 精华 ${formatLimit(it.featuredLimit)} 条 · 不含群文件",
                    Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp),
                    color = plusInk().faint, fontSize = 12.sp, lineHeight = 18.sp,
                )
            }

            // 按当前展示的档位给出防降级 / 续期 / 升级提示
            val showDetail = canBuy && displayedTier != null
            // Order matters. The downgrade check runs before the renewal and upgrade checks, so a
            // lower tier always gets the warning. The `!!` holds because showDetail already
            // requires displayedTier to be non-null.
            val (noteTone, noteText) = when {
                !showDetail -> null to null
                downgrade -> NoteTone.Warn to "当前 ${PlusTiers.label(effTier)} 还没到期，到期之前不能购买更低的档位。"
                effTier != "free" && displayedTier!!.key == effTier ->
                    NoteTone.Info to "购买同档位是续期：在原来的到期时间上顺延。"
                // A move up from free gets no note, because that case is a plain purchase.
                effTier != "free" && displayedRank > effRank ->
                    NoteTone.Info to "升级立即生效，原档位剩余的时间会作废；确认前会告诉你具体天数。"
                else -> null to null
            }
            if (noteTone != null && noteText != null) {
                Row(Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp), verticalAlignment = Alignment.Top) {
                    // Danger never comes out of the `when` above, but this `when` must still cover
                    // every tone.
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
            val target = displayedTier
            // The price follows the period switch. Any value other than "year" counts as monthly.
            val price = if (year) target.priceYear else target.priceMonth
            // Free groups see "open" for every tier. A downgrade target falls into the "upgrade"
            // label, but its button is disabled.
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
                // The key is target plus callback, so the click lambda stays the same across
                // recompositions while the same tier is shown.
                val buy = remember(target, onSelectTier) { { onSelectTier(target.key) } }
                // During a downgrade the button stays visible but is disabled, and the warning
                // note above explains why.
                PlusButton(buttonText, buy, Modifier.weight(1f), !downgrade)
            }
        }
    }
}
