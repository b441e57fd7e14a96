/*
 * Turns message metadata JSON into typed card models for polls, red packets, gifts, forwarded chat
 * bundles, share links and bot commands or buttons. Each parser reads keys through fallback
 * chains, fills missing values with fixed display text or zero, and returns null when an id it
 * needs is absent. The functions share no state and can be called in any order; the label helpers
 * only map codes to display strings.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.feature.gifts.parseGiftItemRef
import ink.kuke.chat.feature.gifts.parseGiftRef
import ink.kuke.chat.ui.shell.BotRoute
import ink.kuke.chat.ui.shell.GroupInfoRoute
import ink.kuke.chat.ui.shell.InviteRoute
import ink.kuke.chat.ui.shell.PostRoute
import ink.kuke.chat.ui.shell.TaskRoute
import ink.kuke.chat.ui.shell.TeamupProfileRoute
import ink.kuke.chat.ui.shell.UserRoute
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Returns null without a "poll" entry or poll id; options lacking an id are dropped one by one, so
 * a poll can come back with fewer or zero options.
 */
fun pollOf(message: Message): PollData? {
    val obj = message.metadata?.o("poll") ?: return null
    val id = obj.l("id") ?: return null
    val options = obj.a("options")?.mapNotNull { entry ->
        val item = entry.asObj() ?: return@mapNotNull null
        val optionId = item.l("id") ?: return@mapNotNull null
        // Missing votes count as 0 and missing text as empty, so a partly filled option still
        // renders.
        PollOption(optionId, item.s("text").orEmpty(), item.i("votes") ?: 0)
    } ?: emptyList()
    // Booleans are true only when explicitly true, so absent means false; myOptionIds keeps only
    // entries readable as Long, e.g. ["3","x",5] gives [3, 5].
    return PollData(
        id = id,
        title = obj.s("title") ?: obj.s("question") ?: "投票",
        options = options,
        multiple = obj.b("multiple") == true,
        anonymous = obj.b("anonymous") == true,
        closesAt = obj.s("closes_at"),
        closed = obj.b("closed") == true,
        totalVoters = obj.i("total_voters") ?: 0,
        myOptionIds = obj.a("my_option_ids")?.mapNotNull {
            (it as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
        } ?: emptyList()
    )
}

/**
 * Builds the short red packet summary carried in the message itself; null without the entry or an
 * id.
 */
fun redPacketMetaOf(message: Message): RedPacketMeta? {
    val obj = message.metadata?.o("red_packet") ?: return null
    val target = obj.o("target")
    val id = obj.l("id") ?: return null
    // voice is also true when voice_text is non-blank, even if the voice flag is false; targetName
    // stays null when there is no target object, because the safe call skips displayName's
    // default.
    return RedPacketMeta(
        id = id,
        kind = obj.s("kind") ?: "normal",
        greeting = obj.s("greeting")?.takeIf { it.isNotBlank() } ?: "恭喜发财，大吉大利",
        count = obj.i("count") ?: 1,
        chainText = obj.s("chain_text")?.takeIf { it.isNotBlank() },
        targetUserId = obj.l("target_user_id") ?: target?.l("id"),
        targetName = target?.displayName(),
        voice = obj.b("voice") == true || !obj.s("voice_text").isNullOrBlank(),
        voiceText = obj.s("voice_text")?.takeIf { it.isNotBlank() }
    )
}

/**
 * Id of the red packet this voice message refers to, or null.
 */
fun redPacketVoiceOf(message: Message): Long? =
    message.metadata?.o("red_packet_voice")?.l("red_packet_id")

/**
 * Id of the red packet this chain message refers to, or null.
 */
fun redPacketChainOf(message: Message): Long? =
    message.metadata?.o("red_packet_chain")?.l("red_packet_id")

/**
 * Checks run in order, so exclusive plus voice wins over chain, voice wins over chain, and "lucky"
 * only changes non-exclusive labels; e.g. exclusive, chain and voice together give the exclusive
 * voice label.
 */
fun redPacketKindLabel(
    kind: String,
    chain: Boolean,
    exclusive: Boolean,
    voice: Boolean = false
): String = when {
    exclusive && voice -> "专属语音红包"
    voice -> if (kind == "lucky") "拼手气语音红包" else "语音红包"
    exclusive && chain -> "专属接龙红包"
    exclusive -> "专属红包"
    chain -> if (kind == "lucky") "拼手气接龙红包" else "接龙红包"
    else -> if (kind == "lucky") "拼手气红包" else "普通红包"
}

/**
 * Unknown or null statuses give an empty string.
 */
fun redPacketStatusText(status: String?): String = when (status) {
    "finished" -> "已领完"
    "expired" -> "已过期"
    "revoked" -> "已撤回"
    "active" -> "领取中"
    else -> ""
}

/**
 * Both the packet id and message id are required; the timestamps go through parseInstant.
 */
fun parsePendingRedPacket(obj: JsonObject): PendingRedPacket? {
    val id = obj.l("id") ?: return null
    val messageId = obj.l("message_id") ?: return null
    return PendingRedPacket(
        id = id,
        messageId = messageId,
        kind = obj.s("kind") ?: "normal",
        expiresAt = parseInstant(obj.s("expires_at")),
        createdAt = parseInstant(obj.s("created_at"))
    )
}

/**
 * Works on a null receiver and then returns the generic default, so callers that want null for a
 * missing object must use a safe call instead.
 */
private fun JsonObject?.displayName(): String =
    this?.s("display_name")?.takeIf { it.isNotBlank() }
        ?: this?.s("nickname")?.takeIf { it.isNotBlank() }
        ?: this?.s("username")?.takeIf { it.isNotBlank() }
        ?: "用户"

/**
 * senderName is never null since displayName runs on a possibly null sender; claims stays null
 * when the key is absent, unlike the empty lists elsewhere.
 */
fun parseRedPacket(obj: JsonObject): RedPacketState? {
    val id = obj.l("id") ?: return null
    val sender = obj.o("sender")
    // count is raised to at least 1, so 0 or a missing count becomes 1.
    return RedPacketState(
        id = id,
        kind = obj.s("kind") ?: "normal",
        greeting = obj.s("greeting")?.takeIf { it.isNotBlank() } ?: "恭喜发财，大吉大利",
        senderId = sender?.l("id"),
        senderName = sender.displayName(),
        senderAvatar = sender?.s("avatar_url"),
        total = obj.i("total"),
        count = (obj.i("count") ?: 1).coerceAtLeast(1),
        claimedCount = obj.i("claimed_count") ?: 0,
        claimedAmount = obj.i("claimed_amount"),
        status = obj.s("status") ?: "active",
        myAmount = obj.o("my_claim")?.i("amount"),
        claims = obj.a("claims")?.mapNotNull { entry ->
            val claim = entry.asObj() ?: return@mapNotNull null
            // A claim without a user still appears, with a null id and the default name.
            val user = claim.o("user")
            RedPacketClaim(
                userId = user?.l("id"),
                name = user.displayName(),
                avatarUrl = user?.s("avatar_url"),
                amount = claim.i("amount") ?: 0,
                luckiest = claim.b("is_luckiest") == true,
                createdAt = claim.s("created_at")
            )
        },
        conversationId = obj.l("conversation_id"),
        refundedAmount = obj.i("refunded_amount"),
        expiresAt = obj.s("expires_at"),
        createdAt = obj.s("created_at"),
        finishedAt = obj.s("finished_at"),
        chainText = obj.s("chain_text")?.takeIf { it.isNotBlank() },
        targetUserId = obj.l("target_user_id") ?: obj.o("target")?.l("id"),
        targetName = obj.o("target")?.displayName(),
        targetAvatar = obj.o("target")?.s("avatar_url"),
        voice = obj.b("voice") == true,
        voiceText = obj.s("voice_text")?.takeIf { it.isNotBlank() }
    )
}

/**
 * Sender id, name and time come from the message, not the gift metadata; a missing gift id becomes
 * 0L.
 */
fun giftMetaOf(message: Message): GiftMeta? {
    val obj = message.metadata?.o("gift") ?: return null
    val gift = parseGiftRef(obj["gift"])
    val item = parseGiftItemRef(obj["item"])
    // "item" is chosen only when declared and the item ref parses; a declared item whose ref fails
    // falls back to a gift card.
    val kind = if (obj.s("kind") == "item" && item != null) "item" else "gift"
    val toUser = obj.o("to_user")
    // Items always count 1; gifts count at least 1, and the icon comes from the gift ref even for
    // items.
    return GiftMeta(
        name = if (kind == "item") item?.name ?: "装扮" else gift?.name ?: "礼物",
        icon = gift?.icon ?: "gift",
        count = if (kind == "item") 1 else (obj.i("count") ?: 1).coerceAtLeast(1),
        toName = toUser?.s("display_name"),
        message = obj.s("message")?.takeIf { it.isNotBlank() },
        tier = gift?.tier ?: 1,
        id = obj.l("id") ?: 0L,
        kind = kind,
        gift = gift,
        item = if (kind == "item") item else null,
        toUserId = toUser?.l("id"),
        toAvatar = toUser?.s("avatar_url"),
        senderId = message.senderId,
        fromName = message.senderName.orEmpty(),
        createdAt = message.createdAt
    )
}

/**
 * Only for forward_bundle messages; metadata is preferred, then content parsed as a JSON object,
 * and if neither works an empty bundle with the default title is returned instead of null.
 */
fun forwardOf(message: Message): ForwardBundle? {
    if (message.type != "forward_bundle") return null
    val obj = message.metadata ?: runCatching { kcJson.parseToJsonElement(message.content) as? JsonObject }.getOrNull()
        ?: return ForwardBundle(title = "聊天记录", note = null, count = 0, items = emptyList())
    // The first of these keys present wins, in this order, even if a later key holds more entries.
    val array = listOf("snapshots", "messages", "items", "forwarded_messages")
        .firstNotNullOfOrNull { key -> obj.a(key) }
        ?: emptyList()
    val items = array.mapNotNull { entry ->
        val item = entry.asObj() ?: return@mapNotNull null
        val sender = item.o("sender")
        // id may stay null when neither key is present.
        val messageId = item.l("id") ?: item.l("message_id")
        ForwardItem(
            id = messageId,
            senderName = item.s("sender_name")
                ?: item.s("sender_display_name")
                ?: sender?.s("nickname")
                ?: sender?.s("username")
                ?: "未知用户",
            senderAvatar = item.s("sender_avatar_url") ?: sender?.s("avatar_url"),
            type = item.s("type") ?: "text",
            content = item.s("content") ?: item.s("text").orEmpty(),
            createdAt = item.s("created_at")
        )
    }
    // Only "direct" counts as private; any other or missing type gets the group-chat default
    // title.
    val sourceType = obj.s("source_conversation_type") ?: obj.s("conversation_type")
    val isPrivate = sourceType == "direct"
    // count is never below the parsed items: declared 2 with 5 items gives 5, declared 20 with 5
    // items keeps 20.
    return ForwardBundle(
        title = obj.s("title") ?: obj.s("source_title")
            ?: if (isPrivate) "聊天记录" else "群聊的聊天记录",
        note = obj.s("note"),
        count = (obj.i("count") ?: obj.i("message_count") ?: items.size)
            .coerceAtLeast(items.size),
        items = items
    )
}

/**
 * Non-text types get a bracketed tag; other types show their content, or "[type]" when blank.
 */
fun forwardItemPreview(item: ForwardItem): String = when (item.type) {
    "image" -> "[图片]"
    "gift" -> "[礼物]"
    "red_packet" -> "[红包]"
    "poll" -> "[投票]"
    "voice" -> "[语音]"
    "forward_bundle" -> "[转发消息]"
    else -> item.content.ifBlank { "[${item.type}]" }
}

/**
 * Returns a route object, or null when the share card, its type or its id is missing or the type
 * is unknown.
 */
fun shareRouteOf(message: Message): Any? {
    val share = message.metadata?.o("share_card") ?: return null
    return when (share.s("type") ?: return null) {
        "teamup" -> (share.l("profile_id") ?: share.l("id"))?.let(::TeamupProfileRoute)
        "bot" -> (share.l("bot_id") ?: share.l("id"))?.let(::BotRoute)
        "post" -> (share.l("post_id") ?: share.l("id"))?.let(::PostRoute)
        "task" -> (share.s("task_id") ?: share.l("id")?.toString())?.let(::TaskRoute)
        "user" -> (share.l("user_id") ?: share.l("id"))?.let(::UserRoute)
        "group" -> {
            // A non-blank invite token is preferred over opening the group info by id.
            val invite = share.s("invite_token")?.takeIf { it.isNotBlank() }
            if (invite != null) {
                InviteRoute(invite)
            } else {
                (share.l("conversation_id") ?: share.l("id"))?.let(::GroupInfoRoute)
            }
        }
        else -> null
    }
}

/**
 * Only lines starting with "/" become commands; the command token ends at the first space.
 */
fun parseBotCommands(
    botId: Long,
    botName: String,
    avatar: String?,
    text: String?
): List<BotCommand> = (text ?: "").lines().mapNotNull { line ->
    val trimmed = line.trim()
    if (!trimmed.startsWith("/")) return@mapNotNull null
    val token = trimmed.substringBefore(' ').trim()
    // A bare "/" is too short and is skipped.
    if (token.length < 2) return@mapNotNull null
    val tail = trimmed.removePrefix(token).trim()
    val raw = mutableListOf<String>()
    var rest = tail
    // Matches one leading parameter in angle or square brackets with an optional ":hint", followed
    // by whitespace or end of text.
    val regex = Regex("""^([<\[])([^\s<>\[\]:]+)(?::([^<>\[\]]*))?([>\]])(?=\s|$)""")
    // Parameters are peeled from the front until text no longer matches; what remains becomes the
    // description.
    while (true) {
        val match = regex.find(rest) ?: break
        raw += match.value
        rest = rest.removeRange(match.range).trim()
    }
    val paramRaw = rest
    // Hints are stripped from the signature: "/roll <n:count> [sides] rolls dice" gives "/roll <n>
    // [sides]" with description "rolls dice".
    val usagePattern = listOf(token) + raw.map { it.replace(Regex(":[^>\\]]*"), "") }
    BotCommand(
        botId = botId,
        botName = botName,
        botAvatar = avatar,
        command = token,
        signature = usagePattern.joinToString(" "),
        description = paramRaw
    )
}

/**
 * Overlays the state stored under the button's componentId; disabled resets to false when the
 * state omits it, while label and variant keep the button's values.
 */
fun withComponentState(message: Message, button: BotButton): BotButton {
    val id = button.componentId ?: return button
    val states = message.metadata?.o("component_state") ?: return button
    val state = states.o(id) ?: return button
    return button.copy(
        label = state.s("label") ?: button.label,
        disabled = state.b("disabled") == true,
        variant = state.s("variant") ?: button.variant
    )
}

fun botButtonFromAttrs(
    kind: String,
    attrs: JsonObject?,
    content: String,
    index: Int?
): BotButton? {
    // First non-blank attribute among the given keys, in order.
    fun pick(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> attrs?.s(key)?.takeIf(String::isNotBlank) }
    val label = pick("label", "text", "title")?.trim()?.ifBlank { null }
        ?: content.trim().ifBlank { if (kind == "button") "按钮" else "链接" }
    // Links default to open, others to callback; the action is lowercased with hyphens made
    // underscores, and unrecognised actions become callback.
    val rawAction = pick("action", "type", "mode") ?: if (kind == "link") "open" else "callback"
    val action = rawAction.lowercase().replace('-', '_')
    val type = when (action) {
        "open" -> "open"
        "insert", "preset", "fill", "input", "text" -> "input"
        else -> "callback"
    }
    // "id" appears in both lists, so one attribute can fill both componentId and actionId.
    val componentId = pick("component_id", "componentId", "button_id", "buttonId", "id")
    val callbackAction = pick("action_id", "actionId", "id", "key")
    val command = pick("value", "input", "command")
    val url = pick("href", "url")
    // A button lacking what its type needs is rejected; open needs a URL starting with "http",
    // which https also passes.
    if (type == "input" && command == null) return null
    if (type == "callback" && callbackAction == null) return null
    if (type == "open" && (url == null || !url.startsWith("http"))) return null
    // Labels are cut to 80 characters; buttons start enabled with no variant.
    return BotButton(
        kind = kind,
        action = type,
        componentId = componentId,
        actionId = callbackAction,
        value = command,
        href = url,
        label = label.take(80),
        elementIndex = index,
        disabled = false,
        variant = null
    )
}
