/*
 * Default content type function that gives null for every item.
 */
package ink.kuke.chat.feature.groupfiles

// 默认 contentType：一律 null。
internal object GroupFilesNoContentType : (Any) -> Any? {
    override operator fun invoke(it: Any): Any? = null
}
