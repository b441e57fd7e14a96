/*
 * Two bot tabs, each carrying its Chinese display label.
 */
package ink.kuke.chat.feature.bots

enum class BotsTab(val label: String) { Square("广场"), Mine("我的机器人") }
