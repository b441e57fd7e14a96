/*
 * Holds Compose-observable state for a group's extra panels (installed bots and a game-mode
 * binding) and runs the network calls that fill and change it. Each load or action launches a
 * coroutine on the supplied scope, calls graph.api, and writes the result back into mutableStateOf
 * fields so the UI recomposes. Bot toggles change the list before the request and restore the old
 * flag on failure. botBusy and gameBusy are set while their write requests run.
 * rememberGroupExtras keeps one instance per conversationId.
 */
package ink.kuke.chat.feature.group

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.asArr
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.b
import ink.kuke.chat.feature.chat.l
import ink.kuke.chat.feature.chat.o
import ink.kuke.chat.feature.chat.s
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GroupExtras(
    val graph: AppGraph,
    val conversationId: Long,
    private val scope: CoroutineScope,
) {
    var sheet by mutableStateOf<GroupExtra?>(null)

    /**
     * Null means not loaded yet; a failed load sets an empty list only while still null, so a
     * failed refresh keeps the last good list.
     */
    var bots by mutableStateOf<List<GroupBot>?>(null)
    var botBusy by mutableStateOf(false)

    var game by mutableStateOf<GameMode?>(null)
    var gameBusy by mutableStateOf(false)
    var gameError by mutableStateOf<String?>(null)
    var gameDraft by mutableStateOf("")

    fun loadBots() {
        scope.launch {
            runCatching {
                // A missing or non-array body becomes an empty list rather than a failure.
                graph.api.get("/bots/conversations/$conversationId/bots").asArr().orEmpty()
            }.onSuccess { list ->
                bots = list.mapNotNull { el ->
                    val obj = el.asObj() ?: return@mapNotNull null
                    val botJson = obj.o("bot")
                    // Entries without bot_id are dropped; a missing bot object falls back to a
                    // name built from the id, and the avatar falls back to the nested user's.
                    val botId = obj.l("bot_id") ?: return@mapNotNull null
                    GroupBot(
                        botId,
                        botJson?.s("name") ?: "机器人 $botId",
                        botJson?.s("description")?.takeIf { it.isNotBlank() },
                        botJson?.s("avatar_url") ?: botJson?.o("user")?.s("avatar_url"),
                        obj.b("enabled") != false,
                    )
                }
            }.onFailure { if (bots == null) bots = emptyList() }
        }
    }

    fun toggleBot(bot: GroupBot, enabled: Boolean, say: (String) -> Unit) {
        // Only one toggle runs at a time; taps during a request are ignored.
        if (botBusy) return
        botBusy = true
        // Optimistic update, so the switch moves before the server answers.
        bots = bots?.map { if (it.botId == bot.botId) it.copy(enabled = enabled) else it }
        scope.launch {
            runCatching {
                graph.api.patch("/bots/${bot.botId}/installations/$conversationId",
                    buildJsonObject { put("enabled", enabled) })
            }.onFailure {
                // Restores bot.enabled, the value captured before the tap, e.g. turning off a bot
                // that was on puts it back to true.
                bots = bots?.map { b -> if (b.botId == bot.botId) b.copy(enabled = bot.enabled) else b }
                say(it.userMessage())
            }
            // Reached after either outcome because runCatching holds the exception.
            botBusy = false
        }
    }

    fun removeBot(bot: GroupBot, say: (String) -> Unit) {
        botBusy = true
        scope.launch {
            runCatching {
                graph.api.delete("/bots/${bot.botId}/installations/$conversationId")
            }.onSuccess {
                bots = bots?.filterNot { it.botId == bot.botId }
                graph.conversations.refreshSoon(0L)
                say("已将「${bot.name}」移出本群")
            }.onFailure { say(it.userMessage()) }
            botBusy = false
        }
    }

    fun loadGame() {
        scope.launch {
            runCatching {
                graph.api.get("/game/conversations/$conversationId").asObj()
            }.onSuccess { state ->
                val mode = GameMode(
                    enabled = state?.b("enabled") == true,
                    creationOid = state?.s("creation_oid"),
                )
                game = mode
                // Replaces the draft with the stored id, or empty text when there is none.
                gameDraft = mode.creationOid.orEmpty()
            }.onFailure { gameError = it.userMessage() }
        }
    }

    fun saveGame(enabled: Boolean, oidInput: String) {
        val oid = normalizeCreationOid(oidInput)
        // Only enabling needs a valid id; a bad id returns before gameBusy is set and no request
        // is sent.
        if (enabled && !CreationOidPattern.matches(oid)) {
            gameError = "请先填写要绑定的作品 ID（24 位，可直接粘贴作品链接）"
            return
        }
        gameBusy = true
        scope.launch {
            runCatching {
                graph.api.patch("/game/conversations/$conversationId",
                    buildJsonObject {
                        put("enabled", enabled)
                        // Disabling clears the binding by sending JSON null, whatever was typed.
                        put("creation_oid", if (enabled) JsonPrimitive(oid) else JsonNull)
                    }).asObj()
            }.onSuccess { state ->
                gameError = null
                val mode = GameMode(
                    enabled = state?.b("enabled") == true,
                    creationOid = state?.s("creation_oid"),
                )
                game = mode
                // The draft changes only when the server returns an id, so disabling keeps the
                // typed text.
                mode.creationOid?.let { gameDraft = it }
            }.onFailure { gameError = it.userMessage() }
            gameBusy = false
        }
    }
}

/** 资料页的附加状态（弹层、机器人、游戏模式），按会话记住，随页面的协程作用域取消。 */
@Composable
fun rememberGroupExtras(graph: AppGraph, conversationId: Long): GroupExtras {
    val scope = rememberCoroutineScope()
    // Keyed on conversationId, so a new id builds a fresh instance with empty state; coroutines
    // use the composition's scope and are cancelled when it leaves.
    return remember(conversationId) { GroupExtras(graph, conversationId, scope) }
}
