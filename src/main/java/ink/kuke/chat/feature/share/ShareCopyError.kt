package ink.kuke.chat.feature.share

/** 拷贝自己能识别的失败。 */
open class ShareCopyError(message: String) : Exception(message)
