/*
 * Pairs each animated image format with its MIME type string and file extension.
 */
package ink.kuke.chat.feature.chat

/** 按字节识别到的动图真实格式，及其 MIME 类型和文件扩展名。 */
enum class AnimatedFormat(val mime: String, val ext: String) {
    Gif("image/gif", "gif"),
    WebP("image/webp", "webp"),
    Png("image/png", "png"),
}
