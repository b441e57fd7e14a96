/*
 * Serves as a fallback that gives all featured rows one content type.
 */
package ink.kuke.chat.feature.groupplus

/** 默认的 contentType：所有条目都返回 null。 */
private class FeaturedItemsDefaultKey : (FeaturedItem) -> Any? {
    override fun invoke(item: FeaturedItem): Any? = null
}
