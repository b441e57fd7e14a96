/*
 * Carries one page of gift records along with integer total and sum values.
 */
package ink.kuke.chat.feature.gifts

data class GiftRecordPage(val items: List<GiftRecord>, val total: Int, val sum: Int)
