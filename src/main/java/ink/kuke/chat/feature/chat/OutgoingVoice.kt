package ink.kuke.chat.feature.chat

/**
 * 乐观语音消息的发送侧草稿。
 */
class OutgoingVoice(
    /** 录制的音频字节。 */
    val bytes: ByteArray,
    /** 时长 (毫秒)。 */
    val durationMs: Long,
) {
    /** 上传后的 URL;上传成功前为 null。 */
    var url: String? = null
}
