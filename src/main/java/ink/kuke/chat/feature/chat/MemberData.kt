/*
 * Turns member JSON into MemberLite records and paged results, and uses defaults when fields are
 * missing or blank.
 */
package ink.kuke.chat.feature.chat

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal fun parseMember(obj: JsonObject): MemberLite? {
    val user = obj.o("user")
    // If no id can be found the member is null, and parseMemberPage drops it through mapNotNull.
    val id = obj.l("user_id") ?: user?.l("id") ?: return null
    val nickname = obj.s("nickname")?.takeIf { it.isNotBlank() }
    val username = user?.s("username").orEmpty()
    // Blank strings count as missing, so the name falls back to another source; with everything
    // blank and id 42 it becomes "用户 42".
    val name = nickname
        ?: user?.s("nickname")?.takeIf { it.isNotBlank() }
        ?: username.ifBlank { "用户 $id" }
    return MemberLite(
        userId = id,
        name = name,
        username = username,
        avatarUrl = user?.s("avatar_url"),
        role = obj.s("role") ?: "member",
        title = obj.s("title")?.takeIf { it.isNotBlank() },
        groupNickname = nickname,
        muted = obj.b("muted") == true,
        level = obj.i("level"),
        isBot = user?.b("is_bot") == true,
        informed = obj.b("informed") != false,
        agentOriginId = obj.l("agent_origin_id"),
        isAgent = user?.b("is_agent") == true,
    )
}

/** 解析成员分页；兼容直接返回数组的响应。 */
internal fun parseMemberPage(element: JsonElement, offset: Int = 0): MemberPage {
    val items =
        (
            element.asArr()
                ?: element.asObj()?.a("items")
        )?.mapNotNull { it.asObj()?.let(::parseMember) }.orEmpty()
    val obj = element.asObj()
    val total = obj?.i("total") ?: items.size
    // Without has_more, more pages exist while offset plus item count is under total. For example,
    // offset 20 with 20 items and total 45 gives true.
    val hasMore = obj?.b("has_more") ?: (offset + items.size < total)
    return MemberPage(items, total, hasMore)
}
