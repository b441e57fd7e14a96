package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.tasks.DialogCard
import ink.kuke.chat.feature.tasks.PlainField
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

@Composable
private fun HallEditorDialog(
    ctx: JuryCtx,
    post: HallPost?,
    onDismiss: () -> Unit,
    onSaved: (HallPost) -> Unit,
) {
    val c = KcTheme.colors
    val ty = KcTheme.type
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Without hall config, default HallRules supply the limits, vote days and guidelines.
    val rules = ctx.config.hall ?: HallRules()

    // These remember calls have no key, so the fields copy post only on first composition and keep
    // their edits across recompositions.
    var kind by remember { mutableStateOf(post?.kind ?: "discussion") }
    var title by remember { mutableStateOf(post?.title ?: "") }
    var content by remember { mutableStateOf(post?.content ?: "") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showGuide by remember { mutableStateOf(false) }

    DialogCard(onDismiss, if (post == null) "发帖" else "修改帖子") {
        Column(
            Modifier
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 类型切换只在新建时出现
            if (post == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    listOf("discussion" to "讨论", "proposal" to "提案").forEach { (k, label) ->
                        val sel = kind == k
                        Box(
                            Modifier.weight(1f).heightIn(min = 40.dp).clip(RoundedCornerShape(10.dp))
                                .background(if (sel) c.accentSoft else c.panelMuted).clickable { kind = k },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                label,
                                color = if (sel) c.accent else c.muted,
                                fontWeight = if (sel) FontWeight.W600 else FontWeight.W400,
                                style = ty.secondary,
                            )
                        }
                    }
                }
                Text(
                    if (kind == "proposal") "提案会开放 ${rules.voteDays} 天表决，在任委员投赞成或反对，达到人数和比例才算通过，之后由管理员决定是否采纳。"
                    else "讨论没有表决，大家可以自由评论。",
                    color = c.muted,
                    style = ty.caption,
                )
            } else if (post.kind == "proposal") {
                Text("提案有人表决之后就不能再改了。", color = c.warn, style = ty.caption)
            }
            // take cuts input to titleMax characters, so longer pasted text is cut off without
            // notice.
            PlainField(title, { title = it.take(rules.titleMax) }, "标题（最多 ${rules.titleMax} 字）")
            PlainField(
                content,
                { content = it.take(rules.contentMax) },
                "正文：说清楚现状、问题和你的想法",
                singleLine = false,
                heightDp = 140.dp,
            )
            // length counts UTF-16 units, so a character outside the BMP, such as most emoji,
            // counts as two toward contentMax.
            Text("${content.length}/${rules.contentMax}", color = c.subtle, style = ty.caption)
            // The guidelines toggle appears only when the text has non-whitespace content.
            if (rules.guidelines.isNotBlank()) {
                Text(
                    if (showGuide) "收起议事守则" else "查看议事守则",
                    modifier = Modifier.clickable { showGuide = !showGuide },
                    color = c.accent,
                    style = ty.caption,
                )
                if (showGuide) Text(rules.guidelines, color = c.muted, style = ty.caption)
            }
            error?.let { Text(it, color = c.danger, style = ty.secondary) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            SoftButton("取消", onDismiss, Modifier.weight(1f))
            PrimaryButton(
                if (sending) "提交中…" else if (post == null) "发布" else "保存",
                {
                    // Setting sending before launching disables the button at once, so a second
                    // tap can't start a duplicate request while one is in flight.
                    sending = true; error = null
                    scope.launch {
                        runCatching {
                            // Kind is sent only when creating; an edit passes title and content,
                            // and the selector is hidden for existing posts.
                            if (post == null) SupabaseRepository.createHallPost(ctx.token, kind, title, content)
                            else SupabaseRepository.editHallPost(ctx.token, post.id, title, content)
                        }.onSuccess { saved ->
                            vibrate(view, true)
                            onSaved(saved)
                        }.onFailure {
                            vibrate(view, false)
                            // The exception's message is shown when present; otherwise the
                            // fallback matches the mode, publish or save.
                            error = it.message ?: if (post == null) "发布失败" else "保存失败"
                        }
                        // Reached after either outcome, so the button re-enables after a failure
                        // and the user can retry.
                        sending = false
                    }
                },
                Modifier.weight(1f), enabled = !sending && title.isNotBlank() && content.isNotBlank(),
            )
        }
    }
}
