package ink.kuke.chat.feature.chat

import android.net.Uri
import java.util.concurrent.ConcurrentHashMap

/**
 * 发送时记录「远端 URL → 本地 Uri」，图片上传完成前可先显示本地文件。进程级单例。
 */
object LocalImages {
    private val map = ConcurrentHashMap<String, String>()  // key → Uri(string)

    /** 登记本地图：用原始 URL 与 Meta.imageUrl 解析后的地址各存一份，命中任一即出本地图。 */
    fun put(url: String, uri: Uri) {
        map[url] = uri.toString()
        Meta.imageUrl(url)?.let { map[it] = uri.toString() }
    }

    /** 取本地 Uri（有则优先）；无则交给 Meta.imageUrl 解析远端地址。 */
    fun model(raw: String?): String? {
        // A registered local Uri wins over the remote address; a null raw skips the map.
        raw?.let { map[it] }?.let { return it }
        return Meta.imageUrl(raw)
    }

    fun clear() = map.clear()
}
