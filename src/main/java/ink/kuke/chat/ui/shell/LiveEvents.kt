/*
 * Turns the realtime event stream into shell-level notices and keeps the signed-in user's
 * cosmetics in step with the session. LiveEvents watches the session and routes each event to a
 * handler by its type string. The shop handler keys every notice by event type plus SKU, so the
 * grant, equip-progress, success and failure notices for one item all reuse one key. Its equip
 * call runs in the collector's coroutine scope. The level-up handler first raises a stale local
 * level, then shows either a milestone card with an animated hero or a compact notice. The like
 * handler decodes the sender to show their name and avatar.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.get
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.level.LevelGlyph
import ink.kuke.chat.feature.level.LevelIconKind
import ink.kuke.chat.feature.level.LevelIcons
import ink.kuke.chat.feature.level.formatDays
import ink.kuke.chat.feature.level.splitLevel
import ink.kuke.chat.feature.shop.Cosmetics
import ink.kuke.chat.feature.shop.ShopLive
import ink.kuke.chat.feature.shop.ShopOverview
import ink.kuke.chat.feature.shop.expiryLabel
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.Notice
import ink.kuke.chat.ui.components.NoticeAction
import ink.kuke.chat.ui.components.NoticeTone
import ink.kuke.chat.ui.components.Notices
import ink.kuke.chat.ui.components.rememberReducedMotion
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlin.math.cos
import kotlin.math.sin

/** 字符串字段；不是字符串时为 null。 */
private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** 数值字段；字符串形式的数字不算。 */
private fun JsonObject.num(key: String): Double? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

/**
 * 壳级实时事件：按事件类型刷新装扮 / 余额，并弹出对应提示。
 * 登录用户变化时绑定装扮；登出时清空装扮与提示。
 */
@Composable
fun LiveEvents(graph: AppGraph, nav: AppNav) {
    // The user is null while logged out, which drives the cleanup branch below.
    val sessState by graph.session.session.collectAsStateWithLifecycle()
    val user = sessState?.user
    // Keyed on the whole user value, so the cosmetics binding reruns whenever the session's user
    // changes, not only on login or logout.
    LaunchedEffect(user) {
        if (user == null) {
            Cosmetics.clear()
            Notices.clear()
        } else
            Cosmetics.bindMe(user)
    }
    // Keyed on the id alone, so a profile edit to the same user (such as the level write-back in
    // onLevelUp) does not trigger another fetch.
    LaunchedEffect(user?.id) { // 登录后拉一次自己的装扮
        if (user != null) Cosmetics.refreshMe(graph)
    }
    // The collector lives as long as this composition keeps the same graph; its scope is passed to
    // onShopItem so equip requests are cancelled with it.
    LaunchedEffect(graph) {
        graph.realtime.events.collect { ev ->
            val d = ev.data
            // Unlisted types fall through to the empty branch; onShopItem tells granted, expiring
            // and expired apart using the type it receives.
            when (ev.type) {
                "shop.item.granted" -> onShopItem(graph, ev.type, d, nav, this)
                "shop.item.expiring",
                "shop.item.expired" -> onShopItem(graph, ev.type, d, nav, this)
                "shop.balance.changed" -> ShopLive.onBalanceChanged(graph, d)
                "account.level.up" -> onLevelUp(graph, d, nav)
                "user.cosmetics.updated" ->
                    Cosmetics.onUpdated(graph, d)
                "user.profile.liked" -> onProfileLiked(d)
                else -> {}
            }
        }
    }
}

/** 装扮获得 / 快到期 / 已到期的提示；获得时可以直接换上。 */
private fun onShopItem(
    graph: AppGraph,
    type: String,
    d: JsonObject,
    nav: AppNav,
    caller: CoroutineScope,
) {
    // Any missing item, sku or category drops the event without a notice; a category outside
    // KNOWN_CATEGORIES (for example "badge") is dropped too.
    val item = (d["item"] as? JsonObject) ?: return
    val sku = item.str("sku") ?: return
    val category = item.str("category")
        ?.takeIf { cat -> cat in KNOWN_CATEGORIES } ?: return
    // A missing or blank name falls back to a generic label that differs between the grant and the
    // expiry wording.
    val name = item.str("name")?.takeIf { it.isNotBlank() }
        ?: if (type == "shop.item.granted") "新装扮" else "装扮"
    // For example "shop.item.granted:abc" for SKU abc; the expiring notice for the same SKU gets a
    // different key.
    val key = "$type:$sku"
    val goShop: () -> Unit = {
        Notices.dismiss(key)
        nav.go(ShopRoute)
    }

    // A local function so the failure notice's retry action can call it again. It first replaces
    // the grant notice with an in-progress notice whose only action does nothing.
    fun wear() {
        Notices.show(
            Notice(
                key = key,
                title = "获得新装扮「$name」",
                subtitle = "换上中…",
                tone = NoticeTone.Info,
                icon = KcIcons.sparkles,
                actions = listOf(NoticeAction("换上中…", false) {}),
                durationMs = 12_000,
            ),
        )
        // Launched rather than awaited, so the event collector keeps running while the request is
        // in flight.
        caller.launch {
            // 槽位取商店缓存里该分类的 slot，查不到回退 category
            val slot = (graph.screenCache.get<ShopOverview>("shop"))
                ?.categories?.firstOrNull { it.key == category }?.slot ?: category
            // Any exception thrown by the request lands in onFailure, which offers retry and a
            // shop link under the same key.
            runCatching {
                graph.api.put(
                    "/shop/equipped",
                    buildJsonObject { put("slot", slot); put("sku", sku) },
                )
            }.onSuccess {
                // Only frame gets its own subtitle; since KNOWN_CATEGORIES has two entries, every
                // other category reaching here is bubble.
                val isFrame = category == "frame"
                Notices.show(
                    Notice(
                        key = key,
                        title = "已换上「$name」",
                        subtitle = if (isFrame) "你的头像会带着这个框" else "你发出的消息会用这个气泡",
                        tone = NoticeTone.Success,
                        icon = KcIcons.check,
                        durationMs = 2_600,
                    ),
                )
                // Runs only after a successful equip, so the locally held cosmetics pick up the
                // newly worn item.
                Cosmetics.refreshMe(graph)
            }.onFailure { e ->
                Notices.show(
                    Notice(
                        key = key,
                        title = "没能换上「$name」",
                        subtitle = userMessage(e),
                        tone = NoticeTone.Warning,
                        icon = KcIcons.alert,
                        actions = listOf(
                            NoticeAction("再试一次") { wear() },
                            NoticeAction("去商店看看") { goShop() },
                        ),
                        durationMs = 6_000,
                    ),
                )
            }
        }
    }

    when (type) {
        "shop.item.granted" -> {
            // An unmapped or missing source gives null, and the subtitle falls back to the default
            // wording.
            val source = GRANT_COPY[d.str("source")]
            Notices.show(
                Notice(
                    key = key,
                    title = "获得新装扮「$name」",
                    subtitle = source ?: "已经放进你的装扮里",
                    tone = NoticeTone.Success,
                    icon = KcIcons.sparkles,
                    actions = listOf(
                        NoticeAction("现在换上") { wear() },
                        NoticeAction("去商店看看") { goShop() },
                    ),
                    durationMs = 12_000,
                ),
            )
        }
        else -> {
            // This branch receives only the expiring and expired types, so anything not expiring
            // is treated as expired.
            val expiring = type == "shop.item.expiring"
            // Uses the first part of the expiry label for the current time; when there is no
            // label, the fixed text is used instead.
            val left =
                expiryLabel(d.str("expires_at"), System.currentTimeMillis())?.first ?: "还剩不到 3 天"
            Notices.show(
                Notice(
                    key = key,
                    title = if (expiring) "「$name」快到期了" else "「$name」已到期",
                    subtitle = if (expiring) "${left}，到期后会自动卸下。续期可以接着用。"
                    else "这件限时装扮已经收回，还想用的话可以再买。",
                    tone = NoticeTone.Warning,
                    icon = KcIcons.clock,
                    actions = listOf(
                        NoticeAction(if (expiring) "去续期" else "去商店看看") { goShop() },
                    ),
                    durationMs = 12_000,
                ),
            )
        }
    }
}

/**
 * Categories the shop handler accepts; everything else is ignored.
 */
private val KNOWN_CATEGORIES = setOf("bubble", "frame")

/**
 * Maps the grant source field to the subtitle of the granted notice.
 */
private val GRANT_COPY =
    mapOf(
        "level" to "升级解锁",
        "grant" to "收到赠送",
        "gift" to "收到礼物",
    )

/** 被点赞提示：不展示赞总数，只给「今天 +N」。 */
private fun onProfileLiked(d: JsonObject) {
    // like_count must be a JSON number; a quoted "5" counts as missing. Its value is otherwise
    // unused.
    d.num("like_count") ?: return  // 没有 like_count 视为坏包，忽略
    // A malformed from_user becomes null instead of throwing, so the notice uses a generic name
    // and shows no avatar.
    val from = (d["from_user"] as? JsonObject)
        ?.let { runCatching { kcJson.decodeFromJsonElement(User.serializer(), it) }.getOrNull() }
    val who = from?.displayName ?: "有人"
    // A missing today_count gives 0 and hides the subtitle; a fractional 2.7 is truncated to 2.
    val today = (d.num("today_count") ?: 0.0).toInt()
    Notices.show(
        Notice(
            key = "user.profile.liked",
            title = "$who 赞了你",
            subtitle = if (today > 0) "今天 +$today" else null,
            tone = NoticeTone.Info,
            icon = KcIcons.like,
            leading = from?.let { u -> @Composable { Avatar(u.avatarUrl, u.displayName, u.id, 32.dp) } },
            durationMs = 4_500,
        ),
    )
}

/** 账号升级提示。 */
private suspend fun onLevelUp(graph: AppGraph, d: JsonObject, nav: AppNav) {
    // Levels below 1 or non-integer values drop the event entirely, before any session write.
    val level = (d["level"] as? JsonPrimitive)?.intOrNull
        ?.takeIf { it >= 1 } ?: return
    val activeDays = d.num("active_days")
    // 本地会话等级落后时先写回；写失败不影响下面的提示
    val me = graph.session.session.value?.user
    // Only raises the stored level, never lowers it. A failed write is swallowed so the notice
    // still shows.
    if (me != null && me.accountLevel < level) {
        runCatching {
            graph.session.updateUser(me.copy(accountLevel = level))
        }
    }
    // Null when active_days is absent; then the compact notice has no subtitle and the milestone
    // subtitle keeps only its link text.
    val days = activeDays?.let { "累计活跃 ${formatDays(it)} 天" }
    // 整 64 / 16 / 4 级是里程碑，用对应图标出大卡
    val kind = when {
        level % 64 == 0 -> LevelIconKind.Crown
        level % 16 == 0 -> LevelIconKind.Sun
        level % 4 == 0 -> LevelIconKind.Moon
        else -> null
    }
    if (kind != null) {
        // If splitLevel has no part of this kind, the count defaults to 1 and the title reads as
        // the first glyph of that kind.
        val part = splitLevel(level).firstOrNull { it.kind == kind }
        val repeat = part?.count ?: 1
        val glyphTitle = if (repeat == 1) "点亮了第一个" else "又多了一个"
        Notices.show(
            Notice(
                key = "account.level.up",
                title = "Lv.$level · $glyphTitle${kind.label}",
                subtitle = listOfNotNull(days, "点这里看我的等级").joinToString(" · "),
                tone = NoticeTone.Success,
                hero = {
                    LevelHero(kind, level)
                },
                durationMs = 10_000,
                onClick = { nav.go(LevelRoute) },
            ),
        )
    } else {
        // Non-milestone levels get a short notice whose small badge shows the kind of the first
        // split part.
        Notices.show(
            Notice(
                key = "account.level.up",
                title = "升到 Lv.$level",
                subtitle = days,
                tone = NoticeTone.Success,
                leading = {
                    Box(
                        Modifier
                            .size(36.dp)
                            .background(KcTheme.colors.warn.copy(alpha = 0.14f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { LevelGlyph(splitLevel(level).first().kind, 20.dp) }
                },
                actions =
                    listOf(
                        NoticeAction("看我的等级") {
                            // Dismisses before navigating so the notice does not stay over the
                            // level screen.
                            Notices.dismiss("account.level.up")
                            nav.go(LevelRoute)
                        },
                    ),
                durationMs = 6_500,
            ),
        )
    }
}

/**
 * 里程碑升级卡的大图：旋转的光芒 + 闪烁的星点；减少动效时静止。
 */
@Composable
private fun LevelHero(kind: LevelIconKind, level: Int) {
    // Under reduced motion, both animations are replaced by fixed states: no rotation and full
    // spark brightness.
    val reduce = rememberReducedMotion()
    val warn = Color(0xFFFFC94D)
    // Turns through 0–360 degrees linearly every 14 seconds, then restarts, so the rays rotate at
    // a steady speed.
    val spin by if (reduce) remember { mutableFloatStateOf(0f) }  // 减少动效时固定不转
    else rememberInfiniteTransition("levelRays").animateFloat(
        0f,
        360f,
        infiniteRepeatable(tween(14_000, easing = LinearEasing), RepeatMode.Restart),
        label = "levelRaysT",
    )
    // Swings between 0.35 and 1 over 900 ms and back, which drives the twinkling.
    val spark by if (reduce) remember { mutableFloatStateOf(1f) }
    else rememberInfiniteTransition("levelSpark").animateFloat(
        0.35f,
        1f,
        infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "levelSparkT",
    )
    Column(Modifier.padding(bottom = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(112.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(112.dp)) {
                val c = center
                // Radius is half the smaller side; at 112 dp that is 56 dp in pixels.
                val r = minOf(size.minDimension, size.minDimension) / 2f
                // 底光
                drawCircle(
                    Brush.radialGradient(
                        listOf(warn.copy(alpha = 0.45f), Color.Transparent),
                        center = c,
                        radius = r * 0.8f,
                    ),
                )
                // 射线：12 片扇形随 spin 旋转
                withTransform({ rotate(spin, c) }) {
                    // Twelve wedges start every 30 degrees and are each 9 degrees wide, leaving
                    // 21-degree gaps; wedge 1 spans 30 to 39 degrees.
                    repeat(12) { i ->
                        val a0 = Math.toRadians(i * 30.0)
                        val a1 = Math.toRadians(i * 30.0 + 9.0)
                        val p =
                            Path().apply {
                                moveTo(c.x, c.y)
                                lineTo(c.x + cos(a0).toFloat() * r, c.y + sin(a0).toFloat() * r)
                                lineTo(c.x + cos(a1).toFloat() * r, c.y + sin(a1).toFloat() * r)
                                close()
                            }
                        // The gradient runs from the centre out to r, so each ray fades toward its
                        // tip.
                        drawPath(p, Brush.radialGradient(listOf(warn.copy(alpha = 0.32f), Color.Transparent), c, r))
                    }
                }
                // 固定方位的星点，奇偶交替明暗
                sparks.forEachIndexed { i, (deg, off) ->
                    val a = Math.toRadians(deg - 90.0)
                    // For example, factor 1.0 puts a spark at 0.86 r, about 48 dp from the centre
                    // at r = 56 dp.
                    val d = r * 0.86f * off
                    drawCircle(
                        color = warn.copy(alpha = (if (i % 2 == 0) spark else 1.35f - spark).coerceIn(0f, 1f)),
                        radius = (if (i % 3 == 0) 3.dp else 2.dp).toPx(),
                        center = Offset(c.x + cos(a).toFloat() * d, c.y + d * sin(a).toFloat()),
                    )
                }
            }
            // Drawn after the canvas, so the glyph sits centred on top of the rays.
            LevelGlyph(kind, size = 52.dp)
        }
        Text("Lv.$level", color = KcTheme.colors.text, fontSize = 22.sp, fontWeight = FontWeight.W800)
        // Shows the level's glyph row beneath the number, wrapping when it is too wide.
        LevelIcons(level, modifier = Modifier.padding(top = 4.dp), size = 16.dp, wrap = true)
    }
}

/** 星点方位（度）与半径系数。 */
private val sparks =
    listOf(
        -62f to 0.86f, -18f to 1.0f, 28f to 0.9f, 74f to 0.95f,
        128f to 0.88f, 172f to 1.0f, -118f to 0.95f, -152f to 0.82f,
    )
