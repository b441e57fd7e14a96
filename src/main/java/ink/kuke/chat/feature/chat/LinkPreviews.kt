/*
 * Finds CCW creation and bilibili video links in chat messages, fetches their preview data into
 * process-wide observable maps, and draws them as tappable cards under the message.
 * LinkPreviewCards uses CCW creations already resolved in the message metadata when there are any.
 * Otherwise it scans the text with ccwLinksIn and bilibiliLinksIn, asks ensureCcw or ensureBili
 * from a LaunchedEffect, and draws a card only once that key's slot is Ready, so a card appears
 * when the map changes. Each key's slot goes Loading, then Ready or Failed, and a Failed key is
 * fetched again only after FAILURE_TTL_MS. All cards share LinkCardFrame and LinkCover; a tap
 * opens the web page, and for bilibili the app is tried first.
 */
package ink.kuke.chat.feature.chat

import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.feed.CcwCreation
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.feature.feed.wanCount
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.theme.KcTheme
import java.util.Locale

/**
 * 链接卡预览数据缓存：同一 key 只拉一次（失败超过 TTL 后才重拉）。以单例 scope 发起协程，**不随任何
 * 屏生命周期取消**——卡片再次需要时直接命中本缓存。
 */
object LinkPreviews {
    /**
     * SupervisorJob keeps one failed fetch from cancelling the others; Main.immediate runs each
     * launched body on the main thread, so every slot write lands there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Keyed by CcwLinkRef.key; reading these snapshot maps during composition makes
     * LinkPreviewCards recompose when a slot changes.
     */
    val ccw = mutableStateMapOf<String, LinkSlot<CcwCreation>>()
    /**
     * Keyed by the normalized URL string that bilibiliLinksIn returns.
     */
    val bili = mutableStateMapOf<String, LinkSlot<BiliVideo>>()

    // Failed 重试节流：slot.at=失败时的 elapsedRealtime；TTL 内不重拉
    const val FAILURE_TTL_MS = 2 * 60_000L

    /**
     * Only a missing slot or an expired Failed slot triggers a fetch; Loading and Ready never do.
     * For example, failed at 10_000 ms: at 100_000 the gap is 90_000 < 120_000, so no refetch; at
     * 130_000 the gap is 120_000, so fetch again.
     */
    private fun <T> needsFetch(slot: LinkSlot<T>?): Boolean =
        slot == null ||
            (slot is LinkSlot.Failed && SystemClock.elapsedRealtime() - slot.at >= FAILURE_TTL_MS)

    fun ensureCcw(graph: AppGraph, ref: CcwLinkRef) {
        val key = ref.key
        // Loading is stored synchronously, before launch, so a second call for the same key in the
        // same frame returns here and at most one request per key is in flight.
        if (!needsFetch(ccw[key])) return
        ccw[key] = LinkSlot.Loading
        scope.launch {
            ccw[key] = try {
                // The access key is URL-encoded and sent as a query parameter; without one the
                // path carries no query string.
                val q = ref.accessKey?.let { "?accessKey=" + URLEncoder.encode(it, "UTF-8") } ?: ""
                val resp =
                    kcJson.decodeFromJsonElement(CcwCreation.serializer(), graph.api.get("/ccw/creations/${ref.oid}$q"))
                // A decoded creation with a blank title counts as a failure, so it is retried
                // after the TTL.
                if (resp.title.isNotBlank()) LinkSlot.Ready(resp) else LinkSlot.Failed()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Any other error, network or decoding, records Failed with the current elapsed
                // time, which starts the TTL.
                LinkSlot.Failed()
            }
        }
    }

    fun ensureBili(graph: AppGraph, url: String) {
        if (!needsFetch(bili[url])) return
        bili[url] = LinkSlot.Loading
        scope.launch {
            bili[url] = try {
                // The whole link is encoded so its own query and fragment stay inside the url
                // parameter instead of merging with the endpoint's query.
                val q = URLEncoder.encode(url, "UTF-8")
                val o = asObj(graph.api.get("/link-preview/bilibili?url=$q"))
                val bvid = if (o != null) s(o, "bvid") else null
                val title = if (o != null) s(o, "title") else null
                // The result is Ready only if the response is an object with a non-blank bvid and
                // title; otherwise it is Failed and can be retried after the TTL.
                if (o == null || bvid.isNullOrBlank() || title.isNullOrBlank()) {
                    LinkSlot.Failed()
                } else {
                    // A blank owner becomes null so the card shows its fallback name; missing
                    // duration and views become 0, and a duration of 0 hides the duration pill. A
                    // url not starting with "http" is replaced by the video page built from the
                    // bvid.
                    LinkSlot.Ready(
                        BiliVideo(
                            bvid = bvid,
                            title = title,
                            cover = s(o, "cover"),
                            ownerName = s(o, "owner_name")?.ifBlank { null },
                            duration = i(o, "duration") ?: 0,
                            views = i(o, "views") ?: 0,
                            url = s(o, "url")?.takeIf { it.startsWith("http") }
                                ?: "https://www.bilibili.com/video/$bvid",
                        ),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                LinkSlot.Failed()
            }
        }
    }
}

/**
 * Rich cards for links in chat messages: CCW creations and bilibili videos.
 *
 * CCW creations the server already resolved arrive in [Message.metadata]["ccw_creations"]; without them, CCW
 * links are scanned from the message text. bilibili links are always scanned from the text. Scanned links are
 * resolved through [LinkPreviews]. Tapping a card opens the site or app.
 */

// CCW creation URLs; group 1 is the 24-hex creation id.
private val CCW_LINK = Regex("""https?://(?:www\.)?ccw\.site/detail/([0-9a-fA-F]{24})(?:[/?#][^\s]*)?""")

// bilibili video links (BV / av ids) and b23.tv short links.
private val BILI_LINK = Regex(
    """(?<![\w.])(?:https?://)?(?:(?:www|m)\.)?bilibili\.com/video/(?:BV[0-9A-Za-z]{10}|av\d{1,12})[^\s]*""" +
        """|(?<![\w.])(?:https?://)?b23\.tv/[0-9A-Za-z]{4,16}""",
    RegexOption.IGNORE_CASE,
)
/**
 * Used only to build deduplication keys in bilibiliLinksIn.
 */
private val BVID = Regex("""BV[0-9A-Za-z]{10}""")
/**
 * Captures the digits of an av id, e.g. "/av12345" gives "12345".
 */
private val AVID = Regex("""/av(\d{1,12})""", RegexOption.IGNORE_CASE)

// Trailing CJK / Latin punctuation a sentence glues onto the end of a URL.
private val TRAILING = Regex("""[，。！？；：,.!?;:)\]}）】》"'”’]+$""")

/**
 * Dot color in the bilibili cover badge.
 */
internal val BiliPink = Color(0xFFFB7299)

/** CCW creation links in [text], up to [limit], deduped by [CcwLinkRef.key]. */
fun ccwLinksIn(text: String, limit: Int = 3): List<CcwLinkRef> = buildMap {
    for (m in CCW_LINK.findAll(text)) {
        // Lowercased so the same id written in upper and lower case hex collapses to one ref.
        val oid = m.groupValues[1].lowercase()
        // Strips punctuation glued to the link, e.g. a link followed by "。" or ")" loses that tail
        // before the query is parsed.
        val raw = TRAILING.replace(m.value, "")
        // Reads the accessKey query parameter; a parse error, an absent parameter or a blank value
        // gives null.
        val key = runCatching { Uri.parse(raw).getQueryParameter("accessKey") }.getOrNull()
            ?.trim()?.takeIf { it.isNotEmpty() }
        val ref = CcwLinkRef(oid, key)
        // The first occurrence of each key wins; later duplicates are ignored.
        putIfAbsent(ref.key, ref)
        // Scanning stops as soon as limit distinct refs have been collected.
        if (size >= limit) break
    }
}.values.toList()

/** bilibili video links in [text], up to [limit], deduped by BVID/av id. */
fun bilibiliLinksIn(text: String, limit: Int = 2): List<String> = buildMap {
    for (m in BILI_LINK.findAll(text)) {
        val raw = TRAILING.replace(m.value, "")
        val url = if (raw.startsWith("http", ignoreCase = true)) raw else "https://$raw"
        val key = BVID.find(url)?.value
            ?: AVID.find(url)?.groupValues?.get(1)?.let { "av$it" }
            ?: url.lowercase()
        putIfAbsent(key, url)
        if (size >= limit) break
    }
}.values.toList()

/** CCW creations the server resolved from links in this message ([Message.metadata]). */
private fun ccwFromMetadata(message: Message): List<CcwCreation> {
    // A null result here yields no creations.
    val arr = message.metadata?.a("ccw_creations") ?: return emptyList()
    // Each entry is decoded on its own, so one malformed entry or one with a blank oid or title is
    // dropped without losing the rest.
    return arr.mapNotNull { el ->
        runCatching { kcJson.decodeFromJsonElement(CcwCreation.serializer(), el) }.getOrNull()
            ?.takeIf { it.oid.isNotBlank() && it.title.isNotBlank() }
    }
}

// MARK: - Cards

/** The rich-link cards under [message]'s text — CCW creations and bilibili videos (rich links). */
@Composable
fun LinkPreviewCards(message: Message, modifier: Modifier = Modifier) {
    val body = message.content
    // Re-parsed only when the message id or its metadata changes.
    val ccwMeta = remember(message.id, message.metadata) { ccwFromMetadata(message) }
    // Text is scanned for CCW links only when the metadata has no creations, so server-resolved
    // and scanned CCW cards never both appear.
    val ccwInline = remember(body, ccwMeta) { if (ccwMeta.isNotEmpty()) emptyList() else ccwLinksIn(body) }
    val bili = remember(body) { bilibiliLinksIn(body) }
    // Returns before touching the app graph or emitting the padded column when there is nothing to
    // show.
    if (ccwMeta.isEmpty() && ccwInline.isEmpty() && bili.isEmpty()) return

    val graph = (LocalContext.current.applicationContext as KukeApp).graph
    Column(modifier = modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Metadata creations are drawn directly, with no fetch.
        ccwMeta.forEach { CcwLinkCard(it) }
        // The effect runs once per key while this message stays composed; until the slot is Ready
        // (Loading or Failed) the link draws nothing.
        ccwInline.forEach { ref ->
            LaunchedEffect(ref.key) { LinkPreviews.ensureCcw(graph, ref) }
            (LinkPreviews.ccw[ref.key] as? LinkSlot.Ready)?.let { CcwLinkCard(it.value) }
        }
        // Same pattern for bilibili, keyed by the normalized URL.
        bili.forEach { url ->
            LaunchedEffect(url) { LinkPreviews.ensureBili(graph, url) }
            (LinkPreviews.bili[url] as? LinkSlot.Ready)?.let { BiliLinkCard(it.value) }
        }
    }
}

/** Shared card shell: fixed width, theme panel + border, press-scale, tap to open. */
@Composable
private fun LinkCardFrame(onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val c = KcTheme.colors
    // One interaction source drives both the press-scale animation and the click handling, so the
    // card scales on the same presses that open it; indication is null, which leaves scaling as
    // the only press feedback.
    val src = rememberInteraction()
    val shape = RoundedCornerShape(14.dp)
    // The long-press handler comes from LocalMessageLongPress, so long-pressing a card triggers
    // the same handler the surrounding composition provides for the message.
    Column(
        Modifier.width(260.dp).pressScale(src, 0.98f).clip(shape).background(c.panel)
            .border(1.dp, c.border, shape)
            .combinedClickable(
                interactionSource = src,
                indication = null,
                onLongClick = LocalMessageLongPress.current,
                onClick = onClick,
            ),
        content = content,
    )
}

@Composable
private fun LinkCover(
    cover: String?,
    fit: Boolean,
    placeholder: @Composable () -> Unit,
    overlay: (@Composable () -> Unit)? = null,
) {
    // A fixed 16:9 box with a dark backdrop keeps the card height stable while the image loads or
    // when there is no cover.
    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color(0xFF0E0E10))) {
        if (cover != null) {
            // Fit letterboxes the whole image, as CCW covers use; Crop fills the box, as bilibili
            // covers use.
            AsyncImage(cover, null, Modifier.matchParentSize(), contentScale = if (fit) ContentScale.Fit else ContentScale.Crop)
        }
        // The source badge is drawn at top-left over the image in every case, not only while
        // loading.
        Box(Modifier.align(Alignment.TopStart).padding(8.dp)) { placeholder() }
        // Optional badge at bottom-right, e.g. the video duration.
        if (overlay != null) Box(Modifier.align(Alignment.BottomEnd).padding(8.dp)) { overlay() }
    }
}

@Composable
private fun CoverPill(text: String, dot: Color? = null) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The colored dot is drawn only when a color is given.
        if (dot != null) Box(Modifier.padding(end = 4.dp).size(5.dp).clip(CircleShape).background(dot))
        Text(text, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.W600, maxLines = 1)
    }
}

/**
 * Any failure to start the activity, such as a bad URI or no handler, is swallowed, so the tap
 * does nothing; NEW_TASK lets the call work from a non-Activity context.
 */
private fun openWeb(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Tries the bilibili app scheme with the bvid first and falls back to the web url when no app
 * handles it or the launch is refused.
 */
private fun openBilibili(context: Context, video: BiliVideo) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("bilibili://video/${video.bvid}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
        openWeb(context, video.url)
    } catch (_: SecurityException) {
        openWeb(context, video.url)
    }
}

/**
 * The server's url is used only if it starts with "http"; otherwise the detail page is built from
 * the oid.
 */
private fun ccwUrl(c: CcwCreation): String =
    c.url.takeIf { it.startsWith("http") } ?: "https://www.ccw.site/detail/${c.oid}"

// MARK: - Card views

/** CCW creation card — cover, title, plain-text summary, author row and stats. */
@Composable
private fun CcwLinkCard(c: CcwCreation) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    LinkCardFrame(onClick = { openWeb(context, ccwUrl(c)) }) {
        LinkCover(cover = Endpoints.absolute(c.coverUrl), fit = true, placeholder = { CoverPill("CCW") })
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(c.title, color = colors.text, style = type.rowTitle, fontWeight = FontWeight.W600, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Markdown description flattened to one plain line: headings, emphasis marks and extra whitespace dropped.
            val summary = remember(c.description) {
                // Example: "## Intro\n**bold** pre-release" loses the heading mark, has "**" and
                // "-" turned into spaces, then collapses whitespace to "Intro bold pre release"; a
                // result that is empty after trimming becomes null and hides the line.
                c.description
                    ?.replace(Regex("""(?m)^\s{0,3}#{1,6}\s*"""), "")
                    ?.replace(Regex("""[*_`~>\[\]-]+"""), " ")
                    ?.replace(Regex("""\s+"""), " ")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
            if (summary != null) {
                Text(summary, color = colors.muted, style = type.caption, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 3.dp))
            }
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank author name falls back to one placeholder for the avatar and a slightly
                // longer one for the label; the oid's hash goes in as the avatar's Long argument,
                // so it stays the same for a given creation.
                Avatar(Endpoints.absolute(c.authorAvatarUrl), c.authorName.ifBlank { "作者" }, c.oid.hashCode().toLong(), 18.dp)
                Text(
                    c.authorName.ifBlank { "CCW 作者" }, color = colors.text, style = type.caption,
                    fontWeight = FontWeight.W600, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 6.dp).weight(1f, fill = false),
                )
                // The version pill shows only for a non-blank version, prefixed with "v".
                c.version?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        "v$it", color = colors.muted, fontSize = 10.sp, maxLines = 1,
                        modifier = Modifier.padding(start = 6.dp).clip(RoundedCornerShape(50))
                            .border(1.dp, colors.border, RoundedCornerShape(50)).padding(horizontal = 6.dp, vertical = 1.dp),
                    )
                }
            }
            // Only counts the server supplied are listed; with views and likes only, the line
            // reads "浏览 … · 点赞 …".
            val stats = listOfNotNull(
                c.viewCount?.let { "浏览 ${wanCount(it)}" },
                c.likeCount?.let { "点赞 ${wanCount(it)}" },
                c.commentCount?.let { "评论 ${wanCount(it)}" },
            )
            if (stats.isNotEmpty()) {
                Text(
                    stats.joinToString("  ·  "), style = type.caption, color = colors.subtle,
                    maxLines = 1, modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

/** "h:mm:ss" / "m:ss". */
internal fun durationText(seconds: Int): String {
    // Negative input clamps to 0. Examples: 59 gives "0:59", 65 gives "1:05", 3725 gives
    // "1:02:05".
    val s = seconds.coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/** bilibili cover URL: https + the hdslb thumbnailer's aspect-fill webp params. */
private fun biliThumb(url: String?): String? {
    if (url.isNullOrBlank()) return null
    val https = url.replaceFirst("http://", "https://")
    // The thumbnail suffix is added only for hdslb hosts whose URL has no '@' yet, so a URL that
    // already carries parameters is left as is; any other host passes through unchanged.
    return if ("hdslb.com" in https && '@' !in https) "$https@480w_270h_1c.webp" else https
}

/** bilibili video card — title/cover, UP + play count. */
@Composable
private fun BiliLinkCard(video: BiliVideo) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    LinkCardFrame(onClick = { openBilibili(context, video) }) {
        LinkCover(
            cover = biliThumb(video.cover),
            fit = false,
            placeholder = { CoverPill("bilibili", BiliPink) },
            overlay = if (video.duration > 0) { { CoverPill(durationText(video.duration)) } } else null,
        )
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(video.title, color = colors.text, style = type.rowTitle, fontWeight = FontWeight.W600, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(Modifier.padding(top = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "UP", color = colors.muted, fontSize = 9.sp, fontWeight = FontWeight.W600,
                    modifier = Modifier.clip(RoundedCornerShape(3.dp)).border(1.dp, colors.borderStrong, RoundedCornerShape(3.dp)).padding(horizontal = 3.dp),
                )
                // A blank owner was already mapped to null in ensureBili, so both missing and
                // blank names reach this fallback.
                Text(
                    video.ownerName ?: "未知 UP 主", color = colors.text, style = type.caption,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 6.dp).weight(1f, fill = false),
                )
                // The view count is always shown, including 0 when the server omitted it.
                Text("  ·  ${wanCount(video.views)} 播放", color = colors.subtle, style = type.caption, maxLines = 1)
            }
        }
    }
}
