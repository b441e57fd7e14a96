/*
 * Renders a static, read-only reference page for bot integration inside a KcPage that has a title
 * and a back callback. The page is one scrolling column of sections built by DocSection. Each
 * section holds muted explanatory text, a Table of endpoint/description pairs, or a Code block
 * showing a request example. Table and Code are internal, so other code in the module can reuse
 * them. The only state is the remembered scroll position; every table row and code string is fixed
 * display text that issues no requests.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme

@Composable
fun BotDocsPage(onBack: () -> Unit) {
    // Theme colors and text styles are read once here and shared by every text block on the page.
    val colors = KcTheme.colors
    val type = KcTheme.type
    KcPage(title = "接入文档", onBack = onBack) {
        // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled
        // content and moves with it instead of framing a fixed viewport.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // This intro warns that the bot Key is shown only once, at creation or reset, so the
            // page gives no way to view it again.
            Text(
                "机器人通过 REST 接口发消息，通过 WebSocket 收事件。机器人 Key 只在创建或重置时显示一次，不要放进公开仓库、网页源码或客户端包。",
                color = colors.muted,
                style = type.secondary,
            )
            DocSection("基础信息") {
                Table(
                    listOf(
                        "协议" to "HTTPS REST / JSON，WebSocket",
                        "认证" to "Authorization: Bearer kbot_…（机器人 Key）",
                        "编码" to "milliKelvin 收支写 10 进制整数字符串",
                        "编解码包" to "ink.kuke.chat.sdk.protocol",
                    ),
                )
            }
            // The method column holds both the HTTP verb and the path in one string, so it must
            // fit in Table's fixed 64dp left column and will wrap.
            DocSection("机器人运行 API（Bot Key 鉴权）") {
                Table(
                    listOf(
                        "GET  /bot/me" to "查看机器人、空间和频道",
                        "GET  /bot/conversations/:id" to "读取频道摘要",
                        "GET  /bot/conversations/:id/members" to "读取频道成员",
                        "GET  /bot/conversations/:id/pages/:doc" to "读取频道文档",
                        "PUT  /bot/conversations/:id/pages/:doc" to "保存频道文档",
                        "GET  /bot/conversations/:id/bindings" to "读取频道绑定",
                        "PUT  /bot/conversations/:id/bindings/:key" to "保存频道绑定",
                        "GET  /bot/conversations/:id/messages" to "读取频道消息",
                        "POST /bot/conversations/:id/messages" to "发送消息",
                        "POST /bot/files/upload-url" to "创建上传地址",
                        "GET  /bot/files/:object" to "通过机器人拉取媒体内容",
                        "GET  /bot/ws" to "接收消息、回调和成员事件",
                        "POST /bot/interactions/:id/response" to "响应按钮回调",
                    ),
                )
                Text(
                    "频道内专属 Key 兼容：/channel/:id/* 使用同一套 Bot Key；发消息时 bot 身份由 Key 决定，请求体不要传 senderId。",
                    color = colors.muted,
                    style = type.secondary,
                )
            }
            DocSection("机器人管理 API（用户 Bearer Token）") {
                Table(
                    listOf(
                        "GET  /spaces/:id/bots" to "读取空间机器人",
                        "POST /spaces/:id/bots" to "创建全空间机器人",
                        "POST /bots/:id/rotate" to "重置 Key",
                        "DELETE /spaces/:id/bots/:botId" to "删除机器人",
                        "GET  /spaces/:id/bots/:botId/grants" to "读取频道授权",
                        "POST /spaces/:id/bots/:botId/grants" to "添加授权",
                        "DELETE /spaces/:id/bots/:botId/grants/:conversationId" to "移除授权",
                        "GET  /spaces/:id/conversations/:id/bots" to "创建频道内 Key",
                        "POST /spaces/:id/conversations/:id/bots" to "创建机器人",
                        "DELETE /spaces/:id/conversations/:id/bots/:botId" to "删除机器人",
                    ),
                )
            }
            DocSection("消息元素") {
                // trimIndent strips the common leading indentation of the raw string so the
                // example shows flush left; the example is only displayed, never compiled or sent.
                Code(
                    """
                    ConversationControlProtocol MSG = ConversationControlProtocol.newBuilder()
                        .setMsg(Message.newBuilder()
                            .setConversationId(30001)
                            .addElements(Element.newBuilder()
                                .setText(Text.newBuilder().setText("大家好"))))
                        .build();
                    POST /bot/conversations/30001/messages
                    Authorization: Bearer kbot_…
                    Content-Type: application/octet-stream
                    body: cropBytesToMessageSize(MSG.toByteArray())
                    """.trimIndent(),
                )
            }
            DocSection("WebSocket 事件") {
                Text(
                    "连上 /bot/ws 之后，机器人会收到新消息、按钮回调（message.interaction）、成员变动等事件。事件字段和更多示例见项目仓库 docs/bot-api.md。",
                    color = colors.muted,
                    style = type.secondary,
                )
            }
        }
    }
}

/**
 * Stacks a title and the caller's content in a column with 8dp gaps, giving each section the same
 * heading style. The content lambda runs inside that column, so multiple children stack
 * vertically.
 */
@Composable
private fun DocSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = KcTheme.colors.text, style = KcTheme.type.title)
        content()
    }
}

/**
 * Draws monospace 12sp text in a full-width muted panel. The clip comes before the background, so
 * the panel color follows the rounded 10dp corners. The padding comes after the background, so the
 * color also fills the 12dp inset around the text.
 */
@Composable
internal fun Code(text: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(KcTheme.colors.panelMuted)
            .padding(12.dp),
    ) {
        Text(text, color = KcTheme.colors.text, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
    }
}

/**
 * Lays each pair out as a row inside a Card, with the left value in an accent monospace column and
 * the right value in normal text color. The left column is fixed at 64dp plus 10dp end padding, so
 * long paths wrap instead of pushing the description aside.
 */
@Composable
internal fun Table(rows: List<Pair<String, String>>) {
    val colors = KcTheme.colors
    Card {
        // Each Pair is destructured into left and right, and the index is kept only to decide
        // where dividers go.
        rows.forEachIndexed { index, (left, right) ->
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    left,
                    color = colors.accent,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(end = 10.dp).width(64.dp),
                )
                // The weight(1f) modifier from the Row scope gives the description all remaining
                // width after the fixed left column.
                Text(right, color = colors.text, fontFamily = FontFamily.Monospace, fontSize = 12.sp, modifier = Modifier.weight(1f))
            }
            // Divider between rows, inset from the left edge
            if (index < rows.lastIndex) {
                // With three rows, lastIndex is 2, so dividers appear after rows 0 and 1 only.
                // With an empty list, lastIndex is -1, so the Card stays empty.
                Box(Modifier.fillMaxWidth().padding(start = 12.dp).height(1.dp).background(colors.border))
            }
        }
    }
}
