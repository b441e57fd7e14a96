/*
 * Renders a settings card where the user picks a poke action from a server-supplied list and types
 * an optional suffix, with a live preview, then sends both to the profile endpoint. The options
 * come from a loader, and until they arrive the editor is hidden and saving is blocked. Edits live
 * in nullable draft states that fall back to the profile's values, so dirty and atDefault are
 * recomputed on every recomposition rather than synced. A successful save hands the decoded
 * profile to onSaved, updates the session user, and clears the drafts.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 戳动作的句子形式:`戳了戳`、`揍了揍`。 */
private fun pokeVerb(action: String): String {
    // A blank or whitespace-only action falls back to 戳, so "" gives 戳了戳 and " 揍 " gives 揍了揍.
    val token = action.trim().ifEmpty { "戳" }
    return "${token}了${token}"
}

/** 动作本身,用于动作选择按钮:`戳一戳`、`揍一揍`。 */
private fun pokeActionLabel(action: String): String {
    // Uses the same blank fallback as pokeVerb: "揍" gives 揍一揍, "" gives 戳一戳.
    val token = action.trim().ifEmpty { "戳" }
    return "${token}一${token}"
}

/** 自定义后缀的字数。用 codepoint 计数,emoji 不会被算重。 */
private fun String.textLength(): Int = codePointCount(0, length)

/**
 * 「戳一戳」动作的自定义。后端合法动作白名单在 `/users/poke-options` 下发,只能从中选择。
 */
@Composable
fun PokeCard(
    graph: AppGraph,
    profile: MyProfile,
    onSaved: (MyProfile) -> Unit,
) {
    val t = KcTheme.type
    val colors = KcTheme.colors
    val scope = rememberCoroutineScope()

    val remote = rememberLoader(Unit) {
        kcJson.decodeFromJsonElement(PokeOptions.serializer(), graph.api.get("/users/poke-options"))
    }
    // options is null whenever remote.data is null; the branches below and save() both check it
    // before anything can be saved.
    val options = remote.data
    val actions = options?.actions ?: emptyList()
    val fallback = options?.defaultAction ?: "戳"
    // The fallbacks 戳 and 16 only matter while options is null, and the editor that uses maxSuffix
    // is only shown once options exists.
    val maxSuffix = options?.suffixMaxLength ?: 16

    // 服务端存的动作要还在白名单里;不在就回退到默认
    val serverAction = profile.pokeAction?.takeIf { it in actions } ?: fallback
    val serverSuffix = profile.pokeSuffix.orEmpty()

    // 草稿;null 表示跟随服务端,免去 effect 同步
    var draftAction by remember { mutableStateOf<String?>(null) }
    var draftSuffix by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var justSaved by remember { mutableStateOf(false) }

    // A null draft means "show the server value", so a new profile from onSaved shows up without
    // any effect.
    val action = draftAction ?: serverAction
    val suffixInput = draftSuffix ?: serverSuffix
    // Only the trimmed suffix is compared and sent, while the field keeps the raw text so spaces
    // can be typed; " 的头 " is saved as "的头".
    val suffix = suffixInput.trim()
    // Because the comparison uses the trimmed suffix, adding only spaces does not enable saving.
    val dirty = action != serverAction || suffix != serverSuffix
    val atDefault = action == fallback && suffix.isEmpty()

    // The defaults copy the other field's current value into its draft, so picking an action also
    // pins the current suffix; any edit clears the error and the saved notice.
    fun edit(newAction: String = action, newSuffix: String = suffixInput) {
        draftAction = newAction
        draftSuffix = newSuffix
        error = null
        justSaved = false
    }

    fun save() {
        // Also guards against a double tap while a request is running, and against saving before
        // the whitelist is loaded.
        if (!dirty || saving || options == null) return
        scope.launch {
            // saving disables the chips, the text field and the restore button until the request
            // ends.
            saving = true
            error = null
            runCatching {
                graph.api.patch(
                    "/users/me",
                    buildJsonObject {
                        put("poke_action", action)
                        put("poke_suffix", suffix)
                    },
                )
            }.onSuccess { updated ->
                runCatching { onSaved(kcJson.decodeFromJsonElement(MyProfile.serializer(), updated)) }
                // Each decode is wrapped on its own, so a failure in one does not skip the other
                // or the draft reset below; such failures are silently dropped.
                runCatching { graph.session.updateUser(kcJson.decodeFromJsonElement(User.serializer(), updated)) }
                // With the drafts cleared, action and suffix follow the profile again, and 已保存
                // shows only while dirty stays false.
                draftAction = null
                draftSuffix = null
                justSaved = true
            }.onFailure { error = it.userMessage() }
            // Reached after both outcomes, because runCatching does not rethrow.
            saving = false
        }
    }

    GroupCard {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "别人戳你时，聊天里会留下一行字。用哪个动作、名字后面接什么话，由你来定。",
                color = colors.muted,
                style = t.caption,
            )
            Spacer(Modifier.height(14.dp))

            // Checked before the null test so that a failed load shows a retry button instead of a
            // permanent loading text.
            if (remote.state is Load.Failed) {
                // 拉不到动作列表时什么都白名单都没有,不能让用户保存
                Text("动作列表暂时加载不出来，稍后再试。", color = colors.muted, style = t.secondary)
                Spacer(Modifier.height(10.dp))
                SecondaryButton("重试", { remote.load() })
            } else if (options == null) {
                Text("正在加载…", color = colors.muted, style = t.secondary)
            } else {
                FieldLabel("动作")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (a in actions) {
                        val selected = a == action
                        // remember is called at the same position on each pass of the loop, so
                        // each chip keeps its own interaction source; indication = null turns off
                        // the press ripple.
                        val interaction = remember { MutableInteractionSource() }
                        Box(
                            Modifier
                                .heightIn(min = 34.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(if (selected) colors.fill else colors.panelMuted)
                                .clickable(interaction, indication = null, enabled = !saving) { edit(newAction = a) }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                pokeActionLabel(a),
                                color = if (selected) colors.onFill else colors.text,
                                fontWeight = if (selected) FontWeight.W600 else FontWeight.W400,
                                maxLines = 1,
                                style = t.secondary,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))
                FieldLabel("名字后面接的话")
                KcTextField(
                    suffixInput,
                    { if (it.textLength() <= maxSuffix) edit(newSuffix = it) },
                    hint = "例如：的小脑袋",
                    enabled = !saving,
                )
                // The counter shows the raw input length, the same measure the limit above uses.
                Text(
                    "${suffixInput.textLength()}/$maxSuffix，留空就只显示动作。保存时会过一遍文本审核。",
                    modifier = Modifier.padding(top = 6.dp),
                    color = colors.subtle,
                    style = t.caption,
                )

                Spacer(Modifier.height(14.dp))
                FieldLabel("预览")
                val verb = pokeVerb(action)
                // With action 揍 and suffix 的小脑袋 this gives "某某 揍了揍 你 的小脑袋"; with an empty suffix
                // nothing follows 你.
                val preview = "某某 $verb 你" + if (suffix.isNotEmpty()) " $suffix" else ""
                Text(
                    preview,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.panelMuted)
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    color = colors.muted,
                    style = t.caption,
                    textAlign = TextAlign.Center,
                )

                error?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 12.dp),
                        color = colors.danger,
                        style = t.secondary,
                    )
                }

                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The empty text still takes the weight, which keeps the buttons pushed to the
                    // right.
                    Text(
                        if (justSaved && !dirty) "已保存" else "",
                        modifier = Modifier.weight(1f),
                        color = colors.muted,
                        style = t.caption,
                    )
                    if (!atDefault) {
                        // This only sets the drafts; the user still has to press save for the
                        // server to change.
                        SecondaryButton("恢复默认", { edit(newAction = fallback, newSuffix = "") }, enabled = !saving)
                    }
                    // The button is enabled only while dirty, and save() checks the same
                    // conditions again itself.
                    PrimaryButton(if (saving) "保存中…" else "保存", ::save, enabled = dirty, loading = saving)
                }
            }
        }
    }
}
