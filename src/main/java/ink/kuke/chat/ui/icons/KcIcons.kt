/*
 * Builds each icon from one SVG path string, passed with the property's name to lucide. The
 * strings are either written out directly or produced by three generators for circles, regular
 * polygons and rounded boxes, all centred on (12, 12) unless told otherwise. Because every public
 * property is lazy, an icon that is never read is never built. Icons that share a shape are told
 * apart by radius, centre, corner count or first-corner angle.
 */
package ink.kuke.chat.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Every icon the app draws, by name. The art is a placeholder: each icon is one plain stroked
 * shape (a ring, a polygon, a box, a line or a short polyline) on the 24×24 [lucide] grid, chosen
 * so that icons shown side by side differ. Each vector is built once, on first use.
 */
object KcIcons {
    // ── placeholder shapes ──

    private fun ring(r: Float, cx: Float = 12f, cy: Float = 12f): String =
        "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0Z"

    /** A regular polygon of [n] corners on radius [r], the first corner at angle [turn] degrees. */
    private fun poly(n: Int, r: Float = 9f, turn: Float = -90f, cx: Float = 12f, cy: Float = 12f): String =
        (0 until n).joinToString(" ", postfix = "Z") { i ->
            val a = Math.toRadians((turn + 360f * i / n).toDouble())
            // Corners step by 360/n degrees from turn. Since y grows downward, a turn of -90 puts
            // the first corner straight above the centre. For example, poly(3, 9f) places corners
            // at -90°, 30° and 150°, giving (12, 3), (19.79, 16.5) and (4.21, 16.5).
            val x = cx + r * cos(a)
            // Locale.ROOT keeps the decimal separator a dot. Locales that use a comma would write
            // commas, which path syntax reads as separators between numbers.
            val y = cy + r * sin(a)
            (if (i == 0) "M" else "L") + String.format(Locale.ROOT, "%.2f %.2f", x, y)
        }

    /** A box of [w]×[h] centred on the grid, corners rounded by [rx]. */
    private fun box(w: Float, h: Float, rx: Float = 2f): String {
        // This is the top-left corner of the w by h box centred on 12.
        val x = 12f - w / 2
        val y = 12f - h / 2
        // Traces clockwise, starting just after the top-left rounding: top edge, arc, right edge,
        // arc, and so on. box(18f, 12f, 2f) starts at (5, 6), runs to (19, 6), arcs to (21, 8),
        // goes down to (21, 16) and continues round to (5, 6). Any rx up to half the shorter side
        // works. At exactly half, as in box(16f, 10f, 5f), the straight vertical sides have length
        // 0.
        return "M${x + rx} ${y}h${w - 2 * rx}a$rx $rx 0 0 1 $rx ${rx}v${h - 2 * rx}a$rx $rx 0 0 1 ${-rx} ${rx}" +
            "h${-(w - 2 * rx)}a$rx $rx 0 0 1 ${-rx} ${-rx}v${-(h - 2 * rx)}a$rx $rx 0 0 1 $rx ${-rx}Z"
    }

    /**
     * Every property goes through this one call, passing its own property name as the icon name.
     */
    private fun icon(name: String, d: String): ImageVector = lucide(name, d)

    // ── arrows and marks ──
    val chevron: ImageVector by lazy { icon("chevron", "M9 6l6 6-6 6") }
    val chevronLeft: ImageVector by lazy { icon("chevronLeft", "M15 6l-6 6 6 6") }
    val chevronDown: ImageVector by lazy { icon("chevronDown", "M6 9l6 6 6-6") }
    val chevronUp: ImageVector by lazy { icon("chevronUp", "M6 15l6-6 6 6") }
    /**
     * The relative move m6-6 jumps from the shaft's end at (5, 12) to (11, 6). The two relative
     * lines then draw the head back through (5, 12) to (11, 18).
     */
    val arrowLeft: ImageVector by lazy { icon("arrowLeft", "M19 12H5m6-6-6 6 6 6") }
    val forward: ImageVector by lazy { icon("forward", "M5 12h14m-6-6 6 6-6 6") }
    val close: ImageVector by lazy { icon("close", "M6 6l12 12M18 6 6 18") }
    val plus: ImageVector by lazy { icon("plus", "M12 5v14M5 12h14") }
    val minus: ImageVector by lazy { icon("minus", "M5 12h14") }
    val check: ImageVector by lazy { icon("check", "M5 12.5l4.5 4.5L19 7") }
    /**
     * ring draws a full circle as two half-circle arcs starting from its leftmost point, because a
     * single SVG arc whose start and end coincide is not drawn. For example, ring(1f, 5f) starts
     * at (4, 12), arcs 2 units right, then arcs back. Here three radius-1 dots sit at x 5, 12 and
     * 19 on the middle line.
     */
    val more: ImageVector by lazy { icon("more", ring(1f, 5f) + ring(1f) + ring(1f, 19f)) }
    val external: ImageVector by lazy { icon("external", "M7 17 17 7M9 7h8v8") }
    val gripVertical: ImageVector by lazy { icon("gripVertical", "M10 5v14M14 5v14") }
    val list: ImageVector by lazy { icon("list", "M5 7h14M5 12h14M5 17h14") }
    val link: ImageVector by lazy { icon("link", "M8 16 16 8") }
    val hash: ImageVector by lazy { icon("hash", "M9 4 7 20M17 4l-2 16M4 9h16M4 15h16") }
    val quote: ImageVector by lazy { icon("quote", "M7 7v6M12 7v6") }
    val code: ImageVector by lazy { icon("code", "M8 7l-5 5 5 5M16 7l5 5-5 5") }
    /**
     * This is an open arc of radius 7 with the large-arc flag set, running from (19, 12) to
     * (16.95, 7.05). A short stroke then goes to (19, 9) as its tip.
     */
    val refresh: ImageVector by lazy { icon("refresh", "M19 12a7 7 0 1 1-2.05-4.95L19 9") }
    val download: ImageVector by lazy { icon("download", "M12 4v12m-5-5 5 5 5-5M5 20h14") }
    val upload: ImageVector by lazy { icon("upload", "M12 20V8m-5 5 5-5 5 5M5 4h14") }
    val signal: ImageVector by lazy { icon("signal", "M5 19v-3M10 19v-7M15 19V8M20 19V4") }
    val sliders: ImageVector by lazy { icon("sliders", "M4 8h16M4 16h16") }
    val eraser: ImageVector by lazy { icon("eraser", "M6 18 18 6") }

    // ── rings ──
    val circle: ImageVector by lazy { icon("circle", ring(9f)) }
    val circleDot: ImageVector by lazy { icon("circleDot", ring(3f)) }
    val checkCircle: ImageVector by lazy { icon("checkCircle", ring(8f)) }
    val alertCircle: ImageVector by lazy { icon("alertCircle", ring(9.5f)) }
    val info: ImageVector by lazy { icon("info", ring(6f)) }
    val search: ImageVector by lazy { icon("search", ring(6f, 10.5f, 10.5f)) }
    val clock: ImageVector by lazy { icon("clock", ring(8.5f)) }
    val timer: ImageVector by lazy { icon("timer", ring(7f, 12f, 13.5f)) }
    val history: ImageVector by lazy { icon("history", ring(7.5f, 11f, 12f)) }
    val profile: ImageVector by lazy { icon("profile", ring(4.5f, 12f, 9f)) }
    val poke: ImageVector by lazy { icon("poke", ring(4f, 9f, 9f)) }
    val like: ImageVector by lazy { icon("like", ring(5f, 12f, 13f)) }
    val eye: ImageVector by lazy { icon("eye", ring(3.5f)) }
    val muted: ImageVector by lazy { icon("muted", ring(5f, 9f, 12f)) }
    val volume: ImageVector by lazy { icon("volume", ring(5f, 15f, 12f)) }
    val mic: ImageVector by lazy { icon("mic", ring(4f, 12f, 8f)) }
    /**
     * The first corner at 0° points right, so this triangle points right. Gavel's 180° points left
     * and pin's 90° points down.
     */
    val play: ImageVector by lazy { icon("play", poly(3, 7f, 0f)) }
    val pause: ImageVector by lazy { icon("pause", "M9 6v12M15 6v12") }
    val palette: ImageVector by lazy { icon("palette", ring(8f, 12f, 12.5f)) }
    val monitor: ImageVector by lazy { icon("monitor", box(18f, 12f, 2f)) }

    // ── triangles ──
    val alert: ImageVector by lazy { icon("alert", poly(3, 9f)) }
    val warning: ImageVector by lazy { icon("warning", poly(3, 8f)) }
    val send: ImageVector by lazy { icon("send", poly(3, 8.5f, -45f)) }
    val rocket: ImageVector by lazy { icon("rocket", poly(3, 8f, -60f)) }
    /**
     * With four corners, turns of -90 and 0 both give a diamond, so sparkles and poll differ only
     * by radius. A turn of 45, as in heartHandshake, gives an upright square.
     */
    val sparkles: ImageVector by lazy { icon("sparkles", poly(4, 8f, -90f)) }
    val flag: ImageVector by lazy { icon("flag", poly(3, 6f, 0f, 11f, 9f)) }
    val pin: ImageVector by lazy { icon("pin", poly(3, 8f, 90f)) }
    val gavel: ImageVector by lazy { icon("gavel", poly(3, 7f, 180f)) }
    val scale: ImageVector by lazy { icon("scale", poly(3, 9f, 90f)) }
    val crown: ImageVector by lazy { icon("crown", poly(3, 9f, -90f, 12f, 13f)) }

    // ── squares and boxes ──
    val checkSquare: ImageVector by lazy { icon("checkSquare", box(16f, 16f, 3f)) }
    val edit: ImageVector by lazy { icon("edit", box(14f, 14f, 1f)) }
    val squarePen: ImageVector by lazy { icon("squarePen", box(16f, 16f, 1f)) }
    val copy: ImageVector by lazy { icon("copy", box(12f, 14f, 2f)) }
    val trash: ImageVector by lazy { icon("trash", box(12f, 16f, 1.5f)) }
    val folder: ImageVector by lazy { icon("folder", box(18f, 13f, 2f)) }
    val file: ImageVector by lazy { icon("file", box(13f, 18f, 2f)) }
    val image: ImageVector by lazy { icon("image", box(18f, 14f, 2.5f)) }
    val camera: ImageVector by lazy { icon("camera", box(18f, 13f, 4f)) }
    val imagePlus: ImageVector by lazy { icon("imagePlus", box(16f, 12f, 2.5f)) }
    val layoutGrid: ImageVector by lazy { icon("layoutGrid", box(8f, 8f, 1f)) }
    val calendar: ImageVector by lazy { icon("calendar", box(17f, 16f, 2f)) }
    val book: ImageVector by lazy { icon("book", box(14f, 18f, 1f)) }
    val bookmark: ImageVector by lazy { icon("bookmark", box(10f, 16f, 1f)) }
    val batteryFull: ImageVector by lazy { icon("batteryFull", box(18f, 9f, 2f)) }
    val wallet: ImageVector by lazy { icon("wallet", box(18f, 14f, 4f)) }
    val redPacket: ImageVector by lazy { icon("redPacket", box(12f, 17f, 2f)) }
    val lock: ImageVector by lazy { icon("lock", box(14f, 11f, 2f)) }
    val userCard: ImageVector by lazy { icon("userCard", box(19f, 12f, 3f)) }
    val message: ImageVector by lazy { icon("message", box(18f, 14f, 6f)) }
    val announcement: ImageVector by lazy { icon("announcement", box(18f, 10f, 5f)) }
    val feed: ImageVector by lazy { icon("feed", box(16f, 18f, 3f)) }
    val contacts: ImageVector by lazy { icon("contacts", box(14f, 18f, 3f)) }
    val store: ImageVector by lazy { icon("store", box(18f, 12f, 1f)) }
    val shirt: ImageVector by lazy { icon("shirt", box(14f, 16f, 4f)) }
    val gift: ImageVector by lazy { icon("gift", box(16f, 14f, 1f)) }
    val tag: ImageVector by lazy { icon("tag", box(16f, 10f, 5f)) }
    /**
     * Eight corners starting at -22.5°, half the 45° step, give an octagon with a flat top edge.
     * bot and badgeCheck start at the default -90° and so have a corner at the top instead.
     */
    val settings: ImageVector by lazy { icon("settings", poly(8, 8.5f, -22.5f)) }

    // ── polygons ──
    val admin: ImageVector by lazy { icon("admin", poly(6, 9f)) }
    val shield: ImageVector by lazy { icon("shield", poly(5, 9f, 90f)) }
    val shieldCheck: ImageVector by lazy { icon("shieldCheck", poly(5, 7.5f, 90f)) }
    val badgeCheck: ImageVector by lazy { icon("badgeCheck", poly(8, 9f)) }
    val award: ImageVector by lazy { icon("award", poly(6, 7f, 0f)) }
    val trophy: ImageVector by lazy { icon("trophy", poly(5, 9f, -90f, 12f, 11f)) }
    val star: ImageVector by lazy { icon("star", poly(5, 9f)) }
    val heart: ImageVector by lazy { icon("heart", poly(4, 8.5f, 90f, 12f, 11f)) }
    val handHeart: ImageVector by lazy { icon("handHeart", poly(4, 6f, 90f)) }
    val heartHandshake: ImageVector by lazy { icon("heartHandshake", poly(4, 7f, 45f)) }
    val bell: ImageVector by lazy { icon("bell", poly(5, 8f, -90f, 12f, 13f)) }
    val bellOff: ImageVector by lazy { icon("bellOff", poly(5, 6f, -90f, 12f, 13f)) }
    val home: ImageVector by lazy { icon("home", poly(5, 9f, -90f, 12f, 13f)) }
    val cake: ImageVector by lazy { icon("cake", poly(6, 8f, 0f)) }
    val gamepad2: ImageVector by lazy { icon("gamepad2", poly(6, 9f, 0f)) }
    val bot: ImageVector by lazy { icon("bot", poly(8, 8f)) }
    val poll: ImageVector by lazy { icon("poll", poly(4, 9f, 0f)) }
    val share: ImageVector by lazy { icon("share", poly(3, 8f, 180f, 13f, 12f)) }
    val logout: ImageVector by lazy { icon("logout", poly(4, 7f, 0f, 14f, 12f)) }
    val listChecks: ImageVector by lazy { icon("listChecks", poly(7, 8.5f)) }

    // ── people ──
    val users: ImageVector by lazy { icon("users", poly(7, 9f, 0f)) }
    val userPlus: ImageVector by lazy { icon("userPlus", ring(6f, 10f, 12f)) }
    val userCheck: ImageVector by lazy { icon("userCheck", ring(6.5f, 13f, 12f)) }
    val userMinus: ImageVector by lazy { icon("userMinus", ring(5.5f, 12f, 14f)) }

    // ── two-state pairs drawn as lines ──
    val eyeOff: ImageVector by lazy { icon("eyeOff", "M4 4l16 16") }
}
