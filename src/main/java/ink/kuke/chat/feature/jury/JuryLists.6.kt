package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.feature.tasks.SectionLabel
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme

/** 完整的审核体系：规则页，常驻可查；委员须知并入同一页。 */
@Composable
fun JuryHandbookPage(ctx: JuryCtx) {
    val c = KcTheme.colors
    val t = KcTheme.type
    var tab by remember { mutableStateOf("rules") } // rules | guide
    // Start from the cached rules, if any, while the fresh copy loads.
    var rules by remember { mutableStateOf<ModerationRules?>(ctx.graph.screenCache["jury.rules"]) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var reloads by remember { mutableIntStateOf(0) }
    // Runs on first composition and again each time reloads is bumped by the retry button. A
    // successful fetch also refreshes the screen cache, so the next visit starts from this copy.
    LaunchedEffect(reloads) {
        runCatching { ctx.api.rules() }
            .onSuccess { rules = it; loadError = null; ctx.graph.screenCache.put("jury.rules", it) }
            .onFailure { loadError = it.userMessage() }
    }

    KcPage("规则手册", onBack = { ctx.back() }) {
        Column(Modifier.fillMaxSize()) {
            FilterChips(listOf("rules" to "处罚规则", "guide" to "委员须知"), tab) { tab = it }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Any tab value other than "rules" falls through to the guide, so "guide" needs no
                // branch of its own.
                when (tab) {
                    "rules" -> {
                        // Copied into a local val because the delegated rules state cannot be
                        // smart-cast after the null check.
                        val r = rules
                        if (r == null) {
                            // The error block appears only when no rules are held at all. A failed
                            // refresh over cached rules leaves the cached copy on screen and says
                            // nothing.
                            if (loadError != null) {
                                ErrorBlock(loadError!!, { reloads++ }, Modifier.padding(top = 40.dp))
                            } else {
                                Text("正在加载处罚规则…", color = c.muted, style = t.secondary)
                            }
                        } else {
                            SectionLabel("违规类别", subtitle = "每个类别有默认等级，评审时可按情节调整")
                            Card { RuleCategories(r, c, t) }
                            SectionLabel("违规等级")
                            Card { RuleLevels(r, t, c) }
                            SectionLabel("累计记分的阶梯处置", subtitle = "近 ${r.pointWindowDays} 天")
                            Card { PointLadder(r, t, c) }
                            // 封禁上限取自配置的 maxBanHours，未配置时按 7 天显示。
                            val maxBan = ctx.config.rules.maxBanHours?.let {
                                // Whole days are shown in days, anything else in hours: 48 gives
                                // "2 天", 36 gives "36 小时".
                                if (it % 24 == 0) "${it / 24} 天" else "$it 小时"
                            } ?: "7 天"
                            Bullets(listOf(
                                "记分在 ${r.pointWindowDays} 天的滚动窗口内累计，满 ${r.pointWindowDays} 天的记分自动失效。",
                                "累计分数跨过一个门槛时才触发那一档的处置；没有跨过新门槛，就只执行这一次违规本身的基础处置。",
                                "机器和风纪委员给出的封禁最长 $maxBan，更重的等管理员确认。",
                                "同一条内容只罚一次。机器拿不准的内容不会自动处理，也不记分，只进人工队列。",
                                "被处罚的人可以对每条处罚申诉一次。申诉通过后记分清零，由它触发的禁言、封禁同步解除。",
                            ))
                        }
                    }
                    else -> {
                        // Every number in the guide text is read from this config at composition,
                        // so changing the config changes the wording shown.
                        val userCfg = ctx.config.rules
                        Text("委员须知", color = c.text, style = t.title)
                        Bullets(listOf(
                            "案件内容经过匿名处理，请只根据内容本身判断，不要搜索、猜测或联系当事人。",
                            consensusRuleText(userCfg, ctx.config.has("panel")),
                            "分到手的案件 ${userCfg.assignmentTtlHours} 小时内不投，会让给别的委员；案件 ${userCfg.timeoutHours} 小时没有结论会转出。",
                            "最近 24 小时最多评审 ${userCfg.dailyVotes} 件，按滚动 24 小时计算，不在零点清零。",
                            "拿不准就选「拿不准」或「上下文不足」，比随手投一票更负责；但弃权过多会被暂停发案。",
                            "认识当事人、或者和这件事有利害关系，请「主动回避」。",
                            "讨论违规内容免不了转述，观点区可以举报，被多人举报会自动折叠等待处理。",
                            "任期 ${userCfg.termDays} 天，条件仍满足时自动续任；一致率或质控正确率过低会被降级甚至暂停。",
                            "定案 ${userCfg.contentRetentionDays} 天后，案件内容会被清除，只保留结论。",
                        ))
                    }
                }
            }
        }
    }
}
