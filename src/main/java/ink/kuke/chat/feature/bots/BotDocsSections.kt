/*
 * Supplies the fixed parts of the bot developer docs as composable sections. The connection
 * section builds code blocks from the configured Endpoints API and WebSocket bases. The other
 * sections pass lists of pairs to Table: the first item is an HTTP method or an element name, and
 * the second holds a path or sample followed by a short description.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.runtime.Composable
import ink.kuke.chat.core.net.Endpoints

/**
 * Each lambda is built once when the object loads, so callers reuse the same instance instead of
 * creating a new one on every recomposition.
 */
object BotDocsSections {
    /**
     * trimEnd('/') strips any trailing slashes from the WebSocket base, so a base ending in "/"
     * still yields ".../bot/ws" rather than "...//bot/ws".
     */
    internal val connectionCodes: @Composable () -> Unit = {
        Code(
            "API Base URL\n" +
                Endpoints.api +
                "\n\nWebSocket\n" +
                Endpoints.ws.trimEnd('/') +
                "/bot/ws?key=<机器人Key>",
        )
        Code(
            "Authorization: Bot <机器人Key>\n" +
                "X-Kuke-Bot-Key: <机器人Key>   （备用）",
        )
    }
    /**
     * Braces not preceded by $ are not Kotlin string templates, so {id}, {user_id} and {mid} stay
     * as literal placeholder text in the displayed paths.
     */
    internal val botApiTable: @Composable () -> Unit = {
        Table(
            listOf(
                "GET" to "/bot-api/me  机器人自身信息",
                "GET" to "/bot-api/conversations  所在的群聊和私聊",
                "GET" to "/bot-api/conversations/{id}/members  群成员公开信息",
                "GET" to "/bot-api/conversations/{id}/messages?limit=50  最近消息",
                "POST" to "/bot-api/conversations/{id}/messages  发送消息",
                "POST" to "/bot-api/users/{user_id}/messages  临时私聊发私信",
                "POST" to "/bot-api/conversations/{id}/messages/{mid}/recall  撤回消息",
                "POST" to "/bot-api/uploads/image  上传图片",
                "POST" to "/bot-api/uploads/voice  上传语音",
            ),
        )
    }
    /**
     * Each entry has the same shape as botApiTable: the method, then one string holding the path
     * and the description, separated by two spaces.
     */
    internal val managementApiTable: @Composable () -> Unit = {
        Table(
            listOf(
                "POST" to "/bots  创建机器人，返回一次性完整 Key",
                "GET" to "/bots/mine  我创建的机器人",
                "GET" to "/bots/square?q=&limit=30&offset=0  公开广场",
                "PATCH" to "/bots/{id}  修改资料、公开状态或停用",
                "POST" to "/bots/{id}/rotate-key  重置 Key",
                "POST" to "/bots/{id}/install  添加到群聊",
                "DELETE" to "/bots/{id}/installations/{conversation_id}  从群移出",
            ),
        )
    }
    /**
     * Here the first item is an element name rather than a method, and each escaped \" puts a
     * literal double quote into the displayed markup sample.
     */
    internal val messageElementsTable: @Composable () -> Unit = {
        Table(
            listOf(
                "at" to "@指定用户  <at id=\"12\"/>",
                "at_all" to "@全体  <at_all/>",
                "quote" to "引用消息  <quote id=\"1001\" preview=\"原消息\"/>",
                "img" to "图片  <img src=\"上传接口返回的地址\"/>",
                "markdown" to "Markdown 内容  <markdown># 标题</markdown>",
                "button" to "按钮  action=\"input\" 填入输入框，action=\"callback\" 回调机器人",
                "link" to "链接  <link href=\"https://…\">文字</link>",
            ),
        )
    }
}
