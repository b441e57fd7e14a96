package ink.kuke.chat.feature.groupplus

/** 群页通知色调。 */
enum class NoteTone { Info, Warn, Danger }
