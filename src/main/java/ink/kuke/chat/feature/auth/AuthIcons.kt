package ink.kuke.chat.feature.auth

import androidx.compose.ui.graphics.vector.ImageVector
import ink.kuke.chat.ui.icons.lucide

/** A handful of lucide glyphs the auth screens need (path data inline). */
internal object AuthIcons {
    /**
     * Each vector is built once, on first use, not when the object loads.
     */
    val smile: ImageVector by lazy { // circle + mouth + eyes
        lucide("smile",
            "M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0",
            "M8 14s1.5 2 4 2 4-2 4-2",
            "M9 9h.01", "M15 9h.01")
    }
    val arrow: ImageVector by lazy { lucide("arrowRight", "M5 12h14", "m12 5 7 7-7 7") }
    val loader: ImageVector by lazy { lucide("loader", "M21 12a9 9 0 1 1-6.219-8.56") }
}
