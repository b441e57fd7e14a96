@file:JvmName("SkinFontsKt")

package ink.kuke.chat.feature.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Kept apart from SkinFonts (the IO runtime) so the two gates that decide what
// may run can be read at a glance. An unparseable font parses to null instead
// of crashing.
private val FONT_KEY = Regex("^[a-z0-9_-]{1,32}$")
internal const val MAX_FONT_URL = 500

/**
 * The url must be `https` and is held to one narrow shape: no whitespace,
 * quotes, parentheses, backslashes or angle brackets, at most [MAX_FONT_URL]
 * characters after the scheme.
 */
private val SAFE_URL = Regex("^https://[^\\s\"'()\\\\<>]{1,${MAX_FONT_URL}}$")

/**
 * Parse one `kind:"font"` item value {key, name?, ttf} into a loadable font, or
 * null when it is unsafe or malformed. The key feeds a file name, so it is held to
 * `^[a-z0-9_-]{1,32}$`: keys within it cannot climb out of the cache directory.
 */
internal fun readSkinFont(element: JsonElement?): SkinFont? {
    val obj = element as? JsonObject ?: return null
    // A JSON object, array or non-string primitive is rejected, so only string values are read.
    val key = obj["key"]?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content ?: return null
    val url = obj["ttf"]?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content ?: return null
    if (!FONT_KEY.matches(key) || url.length > MAX_FONT_URL || !SAFE_URL.matches(url)) return null
    val name = obj["name"]?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content?.trim()
        ?.takeIf { it.isNotEmpty() }?.take(40) ?: key
    return SkinFont(key, name, url)
}

/** Kicks the one-time download for [font] and yields its FontFamily once ready. */
@Composable
fun rememberSkinFontFamily(font: SkinFont?): FontFamily? {
    font ?: return null
    val context = LocalContext.current
    // ensure() does nothing once this font has already been started.
    LaunchedEffect(font.id) { SkinFonts.ensure(context, font) }
    // familyOf reads ready, so this re-composes once the file lands.
    return SkinFonts.familyOf(font)
}
