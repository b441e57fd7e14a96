/*
 * Holds three integer caps, which default to 60, 99 and 200 when not passed.
 */
package ink.kuke.chat.feature.gifts

data class GiftLimits(val messageMax: Int = 60, val countMax: Int = 99,
                      val dailySendLimit: Int = 200)
