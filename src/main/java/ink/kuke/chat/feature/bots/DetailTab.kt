/*
 * Lists four detail tabs, each paired with a fixed label string.
 */
package ink.kuke.chat.feature.bots

internal enum class DetailTab(val label: String) { About("介绍"), Commands("指令"), Reviews("评价"), Info("信息") }
