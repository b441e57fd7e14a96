package ink.kuke.chat.feature.shop

/** 字体方案；[id] 由 key 与 [url] 组合而成。 */
class SkinFont(val key: String, val name: String, val url: String) {
    /**
     * Built on every read. Key "k" with url "u" gives "k|u", and name plays no part.
     */
    val id get() = "$key|$url"
}
