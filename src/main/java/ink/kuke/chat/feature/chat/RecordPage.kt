/*
 * Bundles a list of red packet records with two integer fields, total and sum.
 */
package ink.kuke.chat.feature.chat

internal data class RecordPage(val items: List<RedPacketRecord>, val total: Int, val sum: Int)
