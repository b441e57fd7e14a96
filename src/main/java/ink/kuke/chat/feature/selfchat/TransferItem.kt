package ink.kuke.chat.feature.selfchat

/** 一条临时文件。 */
class TransferItem(
    val id: Long,
        val name: String,
        val size: Long,
        val contentType: String?,
        val device: String?,
        val expiresAt: String?,
        val messageId: Long?,
) {
    /** 转换成 TransferMeta(查看器拿它打开/下载/看过期)。 */
    fun meta(): TransferMeta = TransferMeta(id, name, size, contentType, expiresAt, expiredFlag = false)

}
