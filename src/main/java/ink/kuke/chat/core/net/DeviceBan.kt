package ink.kuke.chat.core.net

/** 设备封禁信息。 */
data class DeviceBan(val message: String, val reason: String?, val expiresAt: String?, val permanent: Boolean)
