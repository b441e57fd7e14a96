/*
 * Composable helpers that resolve a user's cosmetics through Cosmetics.of and remember the parsed
 * frame or bubble skin for that resolved object.
 */
@file:JvmName("CosmeticsKt")

package ink.kuke.chat.feature.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import kotlinx.serialization.json.JsonObject

// Compose 适配（供头像/气泡组件在 composition 内调用）

/** 给一个用户头像决定装扮框（自动套 live 装扮，传 userId 即可）。未装备 → null。 */
@Composable
fun rememberAvatarFrame(userId: Long?, payload: JsonObject?): AvatarFrame? {
    val cos = Cosmetics.of(userId, payload)
    // Keyed on the resolved JSON, so a socket update that swaps the object re-parses, while equal
    // content hits the cache.
    return remember(cos) { Cosmetics.frame(cos) }
}

/** 取消息的气泡皮肤。按优先级门控：
 *  自己的皮肤恒显示；别人的须开「显示他人皮肤」。
 *  不区分会话。 */
@Composable
fun rememberBubbleSkin(userId: Long?, payload: JsonObject?): BubbleSkin? {
    val cos = Cosmetics.of(userId, payload)
    var skin = remember(cos) { Cosmetics.bubble(cos) }
    // An id of 0 never counts as one's own.
    val mine = userId != null && userId != 0L && userId == Cosmetics.myId
    // The preference is read on every composition, outside remember.
    if (!mine && !ShopPrefs.showOthersSkins(LocalContext.current)) skin = null
    return skin
}
