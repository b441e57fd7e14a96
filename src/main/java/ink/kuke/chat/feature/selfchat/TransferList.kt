package ink.kuke.chat.feature.selfchat

/** 列表接口返回:items 为临时文件;各 Bytes 字段单位为字节;direct 为接口的 direct 标记。 */
class TransferList(
    val items: List<TransferItem>,
        val maxFileBytes: Long,
        val quotaBytes: Long,
        val usedBytes: Long,
        val freeBytes: Long,
        val ttlHours: Int,
        val direct: Boolean,
)
