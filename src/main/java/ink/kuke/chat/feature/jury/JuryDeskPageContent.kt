/*
 * Renders the jury desk screen for one claimed case: a loading message, an idle view, the case
 * with its vote panel, or an error block. Every piece of screen state arrives as a Compose mutable
 * holder owned by the caller, and this class only reads and writes those holders. Incrementing the
 * reload counter is its one way to ask for a new claim, whether from refresh, retry or a
 * successful vote. A vote submission launches on the given scope, sets the submitting flag around
 * the api call, and then either flashes a message in continuous mode or records a Voted result.
 */
package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type, so an instance can be passed wherever a composable
 * lambda is expected; invoke reads the holders at call time, so changes to them trigger
 * recomposition.
 */
internal class JuryDeskPageContent(
    private val ctx: JuryCtx,
    private val caseState: MutableState<JuryCase?>,
    private val loadingState: MutableState<Boolean>,
    private val idleState: MutableState<DeskIdle?>,
    private val reloadState: MutableIntState,
    private val colors: KcColors,
    private val scope: CoroutineScope,
    private val view: View,
    private val continuousState: MutableState<Boolean>,
    private val type: KcType,
    private val status: JuryStatus?,
    private val flashState: MutableState<String?>,
    private val submittingState: MutableState<Boolean>,
    private val voteErrorState: MutableState<String?>,
    private val votedState: MutableState<Voted?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Copied into a local val so the non-null branch below can smart-cast jc, which a property
        // read could not do.
        val jc = caseState.value
        when {
            // Loading wins only while no case is held; if a reload runs while a previous case is
            // still set, that case stays on screen.
            loadingState.value && jc == null -> CenterText("正在领取案件…")
            // Idle is checked before the case, so a non-null idle value hides any case still
            // stored in caseState.
            idleState.value != null -> {
                val idle = idleState.value!!
                // Practice is offered only when the config has a "practice" entry.
                IdleView(
                    idle = idle,
                    onRefresh = { reloadState.intValue++ },
                    onPractice = { ctx.go(JuryPage.Practice) },
                    showPractice = ctx.config.has("practice"),
                )
            }
            jc != null -> {
                Column(Modifier.fillMaxSize()) {
                    // 当日额度 + 连续评审开关
                    Row(
                        Modifier.fillMaxWidth().background(colors.panel)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted column pushes the label and switch to the right edge; it
                        // stays empty when status is null.
                        Column(Modifier.weight(1f)) {
                            if (status != null) Text(
                                "24 小时内 ${status.votedToday} / ${status.dailyLimit} · 一次一件",
                                color = colors.muted,
                                style = type.caption,
                            )
                        }
                        Text("连续评审", Modifier.padding(end = 6.dp), color = colors.muted, style = type.caption)
                        // The submit callback reads this flag again after the api call returns, so
                        // toggling it during a submission changes how that vote finishes.
                        Switch(checked = continuousState.value, onCheckedChange = { continuousState.value = it })
                    }
                    // Shown while non-null; this class sets the message but never clears it.
                    flashState.value?.let { msg ->
                        Text(
                            msg,
                            Modifier.fillMaxWidth().background(colors.ok.copy(alpha = 0.1f))
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            color = colors.ok,
                            style = type.secondary,
                        )
                    }

                    // The weight gives the scroll area only the height left over, which keeps the
                    // vote panel pinned below it.
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CaseHeader(jc)
                        // 打开案件前就说明去标识规则
                        Text(
                            "案件里的发言人都用代称，看不到是谁、也看不到是哪个群。请只根据内容本身判断，不要搜索、猜测或联系当事人。",
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(colors.panelMuted)
                                .padding(10.dp),
                            color = colors.muted,
                            style = type.caption,
                        )
                        // How far from the reported message the context may reach comes from the
                        // configured contextNear rule.
                        CaseEvidence(
                            kind = jc.kind,
                            messages = jc.messages,
                            post = jc.post,
                            maxOffset = ctx.config.rules.contextNear,
                        )
                    }

                    // The onSubmit lambda is keyed on jc, so each newly claimed case gets a
                    // callback bound to its own case id.
                    VotePanel(
                        ctx = ctx,
                        case = jc,
                        submitting = submittingState.value,
                        error = voteErrorState.value,
                        includeRecuse = false,
                        onSubmit = remember(scope, ctx, view, continuousState, jc) {
                            { vote: String, note: String, reason: String? ->
                                scope.launch {
                                    // The previous error is cleared at the start of each attempt,
                                    // so a retry does not show a stale message.
                                    submittingState.value = true; voteErrorState.value = null
                                    // Any exception from the vote call or the body below lands in
                                    // onFailure and is shown, falling back to "提交失败" when it has
                                    // no message; the reload counter is then not bumped.
                                    runCatching {
                                        // The response supplies settled, detail and reward for the
                                        // Voted record.
                                        val r = ctx.api.vote(jc.caseId, vote, note, reason)
                                        // 一次一件默认：投完回队列；开连续评审则直接领下一件
                                        if (continuousState.value) {
                                            // Continuous mode records no Voted result and gives no
                                            // haptic; the bump below then claims the next case.
                                            flashState.value = "已提交 · 继续领下一件"
                                        } else {
                                            Haptics.confirm(view)
                                            // Built from the captured jc rather than caseState, so
                                            // it names the case that was voted on even if the
                                            // state has moved on.
                                            votedState.value = Voted(jc.caseId, vote, r.settled, r.detail, r.reward)
                                        }
                                        // 重新领取
                                        reloadState.intValue++
                                    }.onFailure { voteErrorState.value = it.message ?: "提交失败" }
                                    // Reached after both success and failure because runCatching
                                    // does not rethrow, so the submitting flag is reset either
                                    // way.
                                    submittingState.value = false
                                }
                            }
                        },
                    )
                }
            }
            else -> ErrorBlock("没有拿到案件", onRetry = { reloadState.intValue++ })
        }
    }
}
