package ink.kuke.chat.feature.shop

/** The frame's signature motion. */
enum class FrameAnimation { None, Spin, Pulse, Shimmer, Flicker }
