/*
 * Records one snap candidate: its kind, the target stack, an index and a position.
 */
package ink.kuke.chat.feature.auth

class Snap(val type: SnapType, val stack: StackModel, val at: Int, val gx: Float, val gy: Float)
