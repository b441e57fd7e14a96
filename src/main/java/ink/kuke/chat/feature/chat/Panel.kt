package ink.kuke.chat.feature.chat

/**
 * 输入区域的活动面板 —— 同一时刻最多开一个。
 */
enum class Panel { None, Emoji, Tools }
