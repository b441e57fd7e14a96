package ink.kuke.chat.feature.auth

/** 用户名的查验状态。 */
internal enum class Lookup { Idle, Checking, Exists, Missing }
