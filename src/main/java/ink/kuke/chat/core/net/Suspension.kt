package ink.kuke.chat.core.net

/** 账号处分。 */
data class Suspension(val message: String, val reason: String?, val bannedUntil: String?, val permanent: Boolean)
