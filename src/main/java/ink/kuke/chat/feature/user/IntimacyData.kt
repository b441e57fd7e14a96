/*
 * Draws a friend's intimacy badge from the shared IntimacyCache bond map, and builds a JSON body
 * that carries a badge display string.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 头像角标：展示与 [friendId] 对应好友的亲密徽章，无徽章时不渲染。
 * 传入 [graph] 时会启动 IntimacyCache。
 */
@Composable
fun FriendBadgeMark(friendId: Long?, size: Dp = 16.dp, modifier: Modifier = Modifier, graph: AppGraph? = null) {
    // Keyed on graph, so IntimacyCache.start runs again only when a different graph instance is
    // passed.
    if (graph != null) LaunchedEffect(graph) { IntimacyCache.start(graph) }
    // Collecting as state makes the badge recompose whenever the bond map changes.
    val bonds = IntimacyCache.bonds.collectAsState()
    val rel = friendId?.let { bonds.value.get(it) }
    // Returns without drawing anything if friendId is null, the friend has no bond entry, or the
    // entry has no badge.
    val badge = rel?.badge ?: return
    BadgeGlyph(icon = badge.icon, tier = badge.tier, iconSize = size, modifier = modifier)
}

/** 构造包含 "badge" 字段的请求体。 */
fun putBadgeBody(display: String): JsonObject = buildJsonObject {
    put("badge", display)
}
