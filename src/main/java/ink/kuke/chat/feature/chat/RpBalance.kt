package ink.kuke.chat.feature.chat

/** 钱包余额。 */
data class RpBalance(val bound: Boolean, val balance: Int, val stale: Boolean)
