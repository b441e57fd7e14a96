/*
 * Names eight ornament motions, one per enum constant.
 */
package ink.kuke.chat.feature.shop

enum class OrnamentMotion { Twinkle, Sway, Float, Pulse, Blink, Twitch, Flap, Burn }
