/*
 * Shows a profile's gift wall: it fetches the user's wall, draws the charm-and-total line and a
 * grid of per-gift tiles, and opens a sheet of senders for a tapped tile. GiftWallSection holds
 * the wall, its error and the opened entry, and refetches whenever the user, Gifts.tick or its
 * local retry counter changes. WallEntrySheet pages sender records through GiftsApi.wallRecords,
 * SENDERS_PAGE at a time, using the count already shown as the next offset. RecordsFoot turns
 * shown, total, loading and error into the list's footer text and into the tap that retries or
 * loads the next page.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.ui.listTime
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Gift tiles per row on the wall. */
private const val WALL_COLUMNS = 4

/** Senders per page in the entry sheet. */
private const val SENDERS_PAGE = 20

/**
 * 个人主页的礼物墙：心意值与收到的礼物总数，按礼物汇总的格子；点一格看是谁送的。
 * 别人的主页上（机器人除外）带「送礼物」入口。[charm] 是调用方手里最新的心意值，优先于墙上的。
 * 有新礼物被 [Gifts.absorb] 记下时重新拉取。
 */
@Composable
fun GiftWallSection(
    graph: AppGraph,
    userId: Long,
    displayName: String,
    avatarUrl: String?,
    isSelf: Boolean,
    isBot: Boolean,
    charm: Int?,
    onGift: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Remembered per graph, so recomposition reuses one GiftsApi until the graph instance changes.
    val api = remember(graph) { GiftsApi(graph.api) }
    val tick by Gifts.tick.collectAsStateWithLifecycle()
    val catalog by Gifts.catalog.collectAsStateWithLifecycle()
    // Until the catalog has loaded, the label falls back to DefaultCharmLabel.
    val charmLabel = catalog?.charmLabel ?: DefaultCharmLabel
    // wall, error and open are keyed to userId, so moving to another profile drops the previous
    // user's wall, error and open sheet.
    var wall by remember(userId) { mutableStateOf<GiftWall?>(null) }
    var error by remember(userId) { mutableStateOf<String?>(null) }
    var open by remember(userId) { mutableStateOf<GiftWallEntry?>(null) }
    // Not keyed to userId; it only counts retry taps, and each increment restarts the
    // LaunchedEffect below.
    var reload by remember { mutableStateOf(0) }
    // Rebuilt on every composition from the parameters and handed to each GiftThing on the wall
    // and in the sheet.
    val wearer = Wearer(userId, displayName, avatarUrl)

    // A change to any key cancels the fetch in flight and starts a new one, so a new gift recorded
    // through Gifts.tick refetches the wall.
    LaunchedEffect(userId, tick, reload) {
        try {
            wall = api.wall(userId)
            error = null
        } catch (e: CancellationException) {
            // Rethrown so a cancelled fetch (key change or leaving the screen) ends quietly
            // instead of being stored as an error.
            throw e
        } catch (e: Throwable) {
            // A wall already shown stays; the error only shows when there is nothing to show.
            error = e.userMessage()
        }
    }

    Column(
        Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.panel)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KcIcon(KcIcons.gift, GiftColors.rose, size = 18.dp)
            Text(
                "礼物墙",
                color = colors.text,
                style = type.title,
                modifier = Modifier.padding(start = 8.dp).weight(1f),
            )
            // The send entry appears only on another person's profile that is not a bot.
            if (!isSelf && !isBot) {
                Text(
                    "送礼物",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(GiftColors.roseSoft)
                        .clickable(onClick = onGift)
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    color = GiftColors.rose,
                    style = type.secondary,
                    fontWeight = FontWeight.W600,
                )
            }
        }
        // Copied into a local val so the when below can smart-cast it; a delegated var cannot be
        // smart-cast.
        val w = wall
        // The caller's charm wins over the wall's, then 0: with charm null and a wall charm of 120
        // the line shows coins(120).
        Text(
            "$charmLabel ${coins(charm ?: w?.charm ?: 0)} · 收到 ${w?.totalCount ?: 0} 份礼物",
            color = colors.muted,
            style = type.caption,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
        )
        // Order matters: the error shows only while no wall has loaded; error is cleared only on
        // success, so during a retry the error text stays instead of the loading text.
        when {
            w == null && error != null -> Text(
                error ?: "",
                modifier = Modifier.fillMaxWidth().clickable { reload++ }.padding(vertical = 12.dp),
                color = colors.subtle,
                style = type.secondary,
                textAlign = TextAlign.Center,
            )
            w == null -> Text(
                "加载中…",
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                color = colors.subtle,
                style = type.secondary,
                textAlign = TextAlign.Center,
            )
            w.summary.isEmpty() -> Text(
                if (isSelf) "还没有收到过礼物" else "Ta 还没有收到过礼物",
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                color = colors.subtle,
                style = type.secondary,
                textAlign = TextAlign.Center,
            )
            else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows of WALL_COLUMNS: 6 entries give a row of 4 and a row of 2.
                w.summary.chunked(WALL_COLUMNS).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { entry ->
                            WallTile(entry, wearer, Modifier.weight(1f)) { open = entry }
                        }
                        // Pads a short row with weighted spacers, so the 2 tiles of a last row
                        // keep a quarter width each instead of stretching.
                        repeat(WALL_COLUMNS - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }

    // The sheet stays up while an entry is selected; dismissing clears the selection.
    open?.let { entry -> WallEntrySheet(api, userId, entry, wearer) { open = null } }
}

/** One wall tile: the gift itself, its name and how many were received. */
@Composable
private fun WallTile(entry: GiftWallEntry, wearer: Wearer, modifier: Modifier, onClick: () -> Unit) {
    val colors = KcTheme.colors
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.panelMuted)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed-height box keeps every tile's name and count on the same line whatever the
        // gift drawing's own height.
        Box(Modifier.height(44.dp), contentAlignment = Alignment.Center) {
            GiftThing(entry.gift, entry.item, 40.dp, wearer = wearer)
        }
        Text(
            entry.label ?: "礼物",
            color = colors.text,
            style = KcTheme.type.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp),
        )
        CountMark(entry.count, 12.sp)
    }
}

/** Who sent one wall entry, paged from GET /users/:id/gifts/records; a row opens the sender. */
@Composable
private fun WallEntrySheet(api: GiftsApi, userId: Long, entry: GiftWallEntry, wearer: Wearer, onDismiss: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    // Keyed to entry.key, so opening another entry starts from an empty list, a zero total and the
    // loading state.
    var records by remember(entry.key) { mutableStateOf<List<GiftRecord>>(emptyList()) }
    var total by remember(entry.key) { mutableStateOf(0) }
    var loading by remember(entry.key) { mutableStateOf(true) }
    var error by remember(entry.key) { mutableStateOf<String?>(null) }

    // offset 0 replaces the list; any other offset appends the new page after the records already
    // shown.
    fun load(offset: Int) {
        loading = true
        error = null
        scope.launch {
            try {
                // With 20 records shown and total 45, the footer's tap calls load(20) for the next
                // page.
                val page = api.wallRecords(userId, entry, SENDERS_PAGE, offset)
                // distinctBy keeps one row per id if records shifted between page requests; the
                // LazyColumn below keys rows by id, and a repeated key would crash it.
                records = if (offset == 0) page.items else (records + page.items).distinctBy { it.id }
                total = page.total
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = e.userMessage()
            }
            // Reached after success or failure; a cancelled launch ends before it, which only
            // happens when the sheet leaves composition with the scope.
            loading = false
        }
    }
    // Loads the first page once per entry.
    LaunchedEffect(entry.key) { load(0) }

    // The wall sits inside a list item, so the sheet gets its own window to cover the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        KcSheet(onDismiss = onDismiss, title = "${entry.label ?: "礼物"} ×${entry.count}") {
            Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                GiftThing(entry.gift, entry.item, 64.dp, wearer = wearer)
            }
            LazyColumn(Modifier.fillMaxWidth()) {
                items(records, key = { it.id }) { r ->
                    val from = r.fromUser
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = from != null) {
                                // Rows without a sender are not clickable; for others the sheet
                                // closes before navigating to the sender's profile.
                                if (from != null) {
                                    onDismiss()
                                    nav.go(UserRoute(from.id))
                                }
                            }
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A missing sender shows as "有人" with id 0 for the avatar.
                        Avatar(from?.avatarUrl, from?.name ?: "有人", from?.id ?: 0L, size = 36.dp)
                        Column(Modifier.padding(start = 10.dp).weight(1f)) {
                            Text(from?.name ?: "有人", color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Joins the quoted message and the time, dropping whichever is missing
                            // or blank: message 生日快乐 with time 昨天 gives 「生日快乐」 · 昨天.
                            Text(
                                listOfNotNull(r.message?.let { "「$it」" }, listTime(r.createdAt).ifBlank { null }).joinToString(" · "),
                                color = colors.muted,
                                style = type.caption,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        CountMark(r.count, 14.sp)
                    }
                }
                // The footer's load passes records.size as the offset of the next page.
                item("foot") { RecordsFoot(records.size, total, loading, error, GiftColors.rose) { load(records.size) } }
            }
        }
    }
}

/**
 * The foot of a paged record list that holds [shown] of [total]: loading, the error to retry, more
 * to load or the end; a tap while there is an error or more calls [onLoad], and those states take [tint].
 */
@Composable
internal fun RecordsFoot(shown: Int, total: Int, loading: Boolean, error: String?, tint: Color, onLoad: () -> Unit) {
    // more is true while fewer records are shown than the server's total.
    val more = shown < total
    Text(
        when {
            loading -> "加载中…"
            error != null -> "$error，点一下重试"
            more -> "加载更多"
            shown == 0 -> "还没有记录"
            else -> "没有更多了"
        },
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !loading && (error != null || more)) { onLoad() }
            .padding(14.dp),
        color = if (error != null || more) tint else KcTheme.colors.subtle,
        style = KcTheme.type.caption,
        textAlign = TextAlign.Center,
    )
}
