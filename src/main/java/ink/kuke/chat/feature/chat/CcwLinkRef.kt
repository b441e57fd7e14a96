package ink.kuke.chat.feature.chat

/** A ccw link reference by [oid] and optional [accessKey]; [key] combines both. */
data class CcwLinkRef(val oid: String, val accessKey: String?) {
    /**
     * A null accessKey still leaves a trailing colon, e.g. "42:".
     */
    val key: String get() = "$oid:${accessKey ?: ""}"
}
