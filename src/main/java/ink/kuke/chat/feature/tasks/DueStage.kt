package ink.kuke.chat.feature.tasks

// 截止选择器的三级视图：主菜单→日期→时间
internal enum class DueStage { Main, Date, Time }
