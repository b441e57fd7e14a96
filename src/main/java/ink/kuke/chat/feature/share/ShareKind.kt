package ink.kuke.chat.feature.share

/** 一个分享附件按 MIME 归到三种类型之一。 */
enum class ShareKind { Image, Video, File }
