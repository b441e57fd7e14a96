package ink.kuke.chat.feature.teamup

// items 默认的 contentType。
private fun TeamupItemKeyDefault(): (Any?) -> Nothing? = { null }
