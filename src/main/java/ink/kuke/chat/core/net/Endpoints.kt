/*
 * Holds the API and WebSocket base addresses and resolves server-given links against the API root.
 */
package ink.kuke.chat.core.net

/** API / WebSocket 地址。 */
object Endpoints {
    val apiRoot = "https://chat-api.service.example".trimEnd('/').removeSuffix("/api/v1")

    val api  = "$apiRoot/api/v1"
    val ws   = "wss://chat-api.service.example/ws"

    /** 相对路径补成 API 根的绝对地址；http(s)/data/content/file 地址原样返回，空白返回 null。 */
    fun absolute(url: String?): String? = when {
        url.isNullOrBlank() -> null
        url.startsWith("http://") || url.startsWith("https://") ||
            url.startsWith("data:") ||
            url.startsWith("content:") ||
            url.startsWith("file:") -> url
        // Example: "/img/a.png" and "img/a.png" both become apiRoot + "/img/a.png".
        url.startsWith("/") -> "$apiRoot$url"
        else -> "$apiRoot/$url"
    }
}
