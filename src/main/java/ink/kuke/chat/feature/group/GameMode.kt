package ink.kuke.chat.feature.group

// 游戏模式开关与对应的 creationOid。
data class GameMode(val enabled: Boolean, val creationOid: String?)

/** 作品 ID：24 位十六进制。 */
val CreationOidPattern = Regex("[0-9a-fA-F]{24}")

/** 从粘贴的作品链接或作品 ID 里取出作品 ID：去掉首尾空白，含 24 位十六进制串时取第一段，否则原样返回。 */
fun normalizeCreationOid(input: String): String {
    val text = input.trim()
    return CreationOidPattern.find(text)?.value ?: text
}
