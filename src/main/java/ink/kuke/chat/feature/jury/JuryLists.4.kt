package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Public case page: loads a public case by id (cached per id), offers a retry on error,
 * and shows the case content or the reason it is not shown.
 */
@Composable
fun JuryPublicCasePage(ctx: JuryCtx, caseId: Long) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val graph = ctx.graph
    val cacheKey = "jury.public.$caseId"
    // The slot is recreated only when graph or caseId changes. The key is per case id.
    val slot = remember(graph, caseId) { ctx.graph.screenCache.slot<PublicCase>(cacheKey) }
    // This starts from the cached case, so a revisit shows content at once while the fetch runs.
    // It resets when caseId changes.
    var pc by remember(caseId) { mutableStateOf(slot.get()) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // This runs again when caseId changes or the retry bumps reload.
    LaunchedEffect(caseId, reload) {
        // On success the error is cleared and the cache updated. On failure pc is left as it was.
        runCatching { ctx.api.publicCase(caseId) }.onSuccess { pc = it; error = null; slot.put(it) }
            .onFailure { error = it.userMessage() }
    }
    KcPage(title = publicNo(caseId), onBack = { ctx.back() }) {
        when {
            // An error screen appears only when nothing is loaded yet. If a cached case is showing
            // and the refresh fails, the cached case stays and the error is not shown.
            pc == null && error != null -> ErrorBlock(error!!) { reload++ }
            pc == null -> CenterText("正在加载…")
            else -> {
                // A delegated var can't be smart-cast, so it is read once into a local.
                val c = pc!!
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Card { JuryPublicCaseCard(c, type, colors, ctx) }
                    val content = c.content
                    if (content != null) {
                        // 内容可展示：原文（+ 有图时的数量提示，图片不展示）。
                        Text("被举报的内容", color = colors.muted, style = type.group)
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.panel)
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(content.text ?: "（没有文字）", color = colors.text, style = type.body)
                            if (content.imageCount > 0) {
                                Text("含 ${content.imageCount} 张图片（不展示）", color = colors.muted, style = type.caption)
                            }
                        }
                    } else {
                        // 内容不公示：按隐藏原因给出标题和说明。
                        val reason = HiddenReasons[c.contentHiddenReason]
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.panelMuted)
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // A missing or unknown hidden reason falls back to a generic title
                            // with no description.
                            Text(reason?.first ?: "这个案件不公示内容", color = colors.text, style = type.rowTitle)
                            reason?.second?.let {
                                Text(it, color = colors.muted, style = type.secondary)
                            }
                        }
                    }
                }
            }
        }
    }
}
