/*
 * Turns a speaker's userId into a click handler that opens the bot detail route. Resolved botIds
 * go into a process-wide cache, and each remembered handler tracks in-flight lookups so that one
 * user is fetched only once at a time.
 */
package ink.kuke.chat.feature.bots

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.BotRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

/**
 * Entries are only added after a successful lookup, and nothing here removes them.
 */
private val botIdByUserId = ConcurrentHashMap<Long, Long>()

/**
 * 打开某个用户的机器人详情。
 *
 * 调用方手里有的是发言人的 userId，而机器人详情要的是 botId。这里先看缓存，没有就挂起查一次
 * （按用户去重），失败时给出提示。调用方拿去就能直接绑在点击上。
 */
@Composable
fun rememberOpenBotForUser(graph: AppGraph): (Long) -> Unit {
    val nav = LocalAppNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Any change to these keys rebuilds the BotApi and empties the pending set.
    return remember(graph, nav, ctx, scope) {
        val api = BotApi(graph.api)
        val pending = mutableSetOf<Long>()
        val open: (Long) -> Unit = { userId: Long ->
            val cached = botIdByUserId[userId]
            if (cached != null) {
                nav.go(BotRoute(cached))
            } else if (pending.add(userId)) {
                scope.launch {
                    try {
                        val bot = api.botByUser(userId)
                        botIdByUserId[userId] = bot.id
                        nav.go(BotRoute(bot.id))
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the scope shows no failure toast.
                        throw e
                    } catch (e: Throwable) {
                        // Only an ApiException has a status; any other error falls back to
                        // userMessage.
                        val msg = when ((e as? ApiException)?.status) {
                            403 -> "这个机器人没有公开，看不了详情"
                            404 -> "这个机器人已经不在了"
                            else -> "机器人详情打开失败：${e.userMessage()}"
                        }
                        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                    } finally {
                        // Runs on every exit, so a later tap can retry.
                        pending.remove(userId)
                    }
                }
            }
        }
        open
    }
}
