package ink.kuke.chat.feature.gifts

// 提示文案的色调。
enum class NoteTone { Plain, Warn, Danger }
