/*
 * Information density levels; an out-of-range stored ordinal reads back as Cozy.
 */
package ink.kuke.chat.feature.appearance

/** 信息密度。 */
enum class Density(val label: String) {
    Cozy("标准"), Compact("紧凑");
}
