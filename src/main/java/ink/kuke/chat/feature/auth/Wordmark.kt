/*
 * Draws the app's wordmark: a theme-specific logo image, then the word and a pill badge, painted
 * as vector paths on a Canvas laid over the same box. Both paths are parsed once and reused. Every
 * drawing coordinate is in a fixed 248.29 x 48 design space, and one uniform scale maps that space
 * onto the composable's height. The logo square is logoSize wide, which is 48 design units. The
 * drawn text therefore starts just past the image.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ink.kuke.chat.R
import ink.kuke.chat.ui.theme.KcTheme

/**
 * KukeChat NEXT wordmark: the logo mark image followed by the "KukeChat" word
 * path and a rounded "NEXT" badge, all drawn in a WM_W x WM_H design box.
 */
private const val WM_W = 248.29f
/**
 * Both sizes are in design units, not dp. Their ratio, about 5.17, sets the composable's width
 * from its height.
 */
private const val WM_H = 48.00f

/**
 * The path's baseline is at y = 0 and its glyphs rise to negative y. Callers must translate it
 * down to place it. Being lazy, it is parsed on first draw and then shared by every Wordmark
 * instance.
 */
private val wordKuke: Path by lazy {
    PathParser().parsePathString("M5.42 0V-72.75H20.46V-38.82Q23.14 -42.04 25.83 -45.26Q28.52 -48.49 31.25 -51.76L49.22 -72.75H67.24L39.99 -41.31L67.97 0H50.63L30.08 -31.2L20.46 -20.02V0ZM87.18 1.07Q78.93 1.07 74 -4.22Q69.06 -9.52 69.06 -19.29V-51.56H83.47V-21.92Q83.47 -16.75 85.93 -14.04Q88.4 -11.33 92.94 -11.33Q97.38 -11.33 100.22 -14.11Q103.05 -16.89 103.05 -22.9V-51.56H117.4V0H103.29V-8.11Q100.66 -3.71 96.7 -1.32Q92.75 1.07 87.18 1.07ZM126.41 0V-72.75H140.81V-31.84H140.96L159.03 -51.56H175.92L155.75 -29.2L176.99 0H160.15L144.96 -20.95L140.81 -16.36V0ZM201.53 1.17Q193.71 1.17 187.93 -2.29Q182.14 -5.76 178.94 -11.84Q175.75 -17.92 175.75 -25.73Q175.75 -33.59 178.99 -39.7Q182.24 -45.8 187.95 -49.27Q193.67 -52.73 201.04 -52.73Q208.66 -52.73 214.34 -49.34Q220.03 -45.95 223.23 -39.92Q226.43 -33.89 226.43 -26.03V-22.17H189.76Q189.95 -16.46 193.13 -13.04Q196.3 -9.62 201.97 -9.62Q206.17 -9.62 208.97 -11.43Q211.78 -13.23 212.76 -16.21H225.89Q224.96 -11.08 221.55 -7.18Q218.13 -3.27 212.95 -1.05Q207.78 1.17 201.53 1.17ZM189.86 -31.35H212.86Q212.32 -36.18 209.27 -38.99Q206.21 -41.8 201.33 -41.8Q196.5 -41.8 193.47 -38.99Q190.44 -36.18 189.86 -31.35ZM265.51 1.17Q255.5 1.17 247.69 -3.39Q239.88 -7.96 235.41 -16.38Q230.94 -24.8 230.94 -36.33Q230.94 -47.95 235.41 -56.37Q239.88 -64.79 247.69 -69.36Q255.5 -73.93 265.51 -73.93Q274.06 -73.93 280.87 -70.61Q287.68 -67.29 292.03 -61.25Q296.37 -55.22 297.54 -47.12H282.36Q281.04 -53.56 276.62 -57.1Q272.2 -60.64 265.71 -60.64Q256.43 -60.64 251.25 -54.08Q246.08 -47.51 246.08 -36.33Q246.08 -25.24 251.25 -18.68Q256.43 -12.11 265.71 -12.11Q272.15 -12.11 276.57 -15.62Q280.99 -19.14 282.41 -25.54H297.54Q296.37 -17.43 292.03 -11.43Q287.68 -5.42 280.87 -2.12Q274.06 1.17 265.51 1.17ZM318.76 -28.66V0H304.35V-72.75H318.76V-43.8Q321.34 -48.05 325.27 -50.34Q329.21 -52.64 334.62 -52.64Q342.83 -52.64 347.76 -47.34Q352.69 -42.04 352.69 -32.28V0H338.34V-29.64Q338.34 -34.81 335.85 -37.52Q333.36 -40.23 328.86 -40.23Q324.42 -40.23 321.59 -37.45Q318.76 -34.67 318.76 -28.66ZM377.47 0.88Q369.75 0.88 364.75 -2.98Q359.74 -6.84 359.74 -14.55Q359.74 -20.36 362.53 -23.66Q365.31 -26.95 369.9 -28.47Q374.49 -29.98 379.86 -30.47Q386.94 -31.2 389.77 -31.93Q392.6 -32.67 392.6 -35.16V-35.5Q392.6 -38.33 390.36 -40.14Q388.11 -41.94 384.16 -41.94Q380.15 -41.94 377.66 -40.09Q375.17 -38.23 374.93 -35.25H361.4Q361.89 -43.21 367.95 -47.92Q374 -52.64 384.6 -52.64Q395.19 -52.64 401 -47.92Q406.81 -43.21 406.81 -34.96V0H392.75V-7.28H392.56Q390.51 -3.52 386.94 -1.32Q383.38 0.88 377.47 0.88ZM381.47 -9.13Q386.65 -9.13 389.68 -11.89Q392.7 -14.65 392.7 -18.85V-24.02Q391.48 -23.34 388.65 -22.78Q385.82 -22.22 382.35 -21.68Q378.64 -21.09 376.08 -19.56Q373.51 -18.02 373.51 -14.94Q373.51 -12.21 375.69 -10.67Q377.86 -9.13 381.47 -9.13ZM445.41 -51.56V-40.28H434.86V-15.92Q434.86 -13.28 435.91 -12.28Q436.96 -11.28 439.89 -11.28H445.41V0H437.01Q428.51 0 424.49 -3.32Q420.46 -6.64 420.46 -13.67V-40.28H411.57V-51.56H420.46V-65.62H434.86V-51.56Z").toPath()
}
/**
 * Uses the same baseline-at-zero layout as wordKuke, with glyphs 72.75 units tall before scaling.
 */
private val wordNext: Path by lazy {
    PathParser().parsePathString("M6.59 0V-72.75H23.19L46.19 -35.94Q48.34 -32.37 50.63 -28.1Q52.93 -23.83 55.32 -18.12Q54.93 -23.49 54.66 -28.88Q54.39 -34.28 54.39 -37.84V-72.75H69.63V0H52.98L32.08 -33.4Q30.08 -36.67 28.37 -39.75Q26.66 -42.82 24.88 -46.31Q23.1 -49.8 20.85 -54.35Q21.24 -47.75 21.53 -42.21Q21.83 -36.67 21.83 -33.45V0ZM88.81 0V-72.75H137.49V-60.4H103.71V-42.82H134.96V-30.66H103.71V-12.35H137.59V0ZM151.45 0 177.58 -37.21 153.8 -72.75H171.08L179.04 -60.55Q181.58 -56.64 183.09 -53.59Q184.61 -50.54 186.02 -47.56Q187.49 -50.49 189.05 -53.56Q190.61 -56.64 193.15 -60.55L201.26 -72.75H218.15L194.57 -37.65L220.3 0H202.62L192.52 -15.23Q189.98 -19.09 188.64 -21.53Q187.29 -23.97 185.88 -26.66Q184.46 -24.02 183.09 -21.56Q181.73 -19.09 179.14 -15.23L168.69 0ZM228.5 -60.4V-72.75H287.92V-60.4H265.71V0H250.76V-60.4Z").toPath()
}

@Composable
fun Wordmark(
    modifier: Modifier = Modifier,
    logoSize: Dp = 30.dp,
) {
    // isDark selects both the logo resource and the word colour below.
    val colors = KcTheme.colors

    // Logo mark resource is picked by its actual on-screen pixel size.
    val density = LocalDensity.current
    // The logo choice must use physical pixels, so the same dp size can pick different resources
    // on different screens. For example, 30 dp at density 3 gives 90 px.
    val px = with(density) { logoSize.toPx() }
    // Picks a variant from the pixel size: up to 192 px, up to 256 px, or above that. The 90 px
    // example falls in the first band.
    val logo = if (colors.isDark) {
        if (px <= 192f) R.drawable.kc_logo_mark_dark_48
        else if (px <= 256f) R.drawable.kc_logo_mark_dark_64
        else R.drawable.kc_logo_mark_dark_96
    } else {
        // Uses the same thresholds as the dark branch, so the two themes always switch variants at
        // identical sizes.
        if (px <= 192f) R.drawable.kc_logo_mark_light_48
        else if (px <= 256f) R.drawable.kc_logo_mark_light_64
        else R.drawable.kc_logo_mark_light_96
    }
    // Only the word follows the theme. The badge fill and its text colour are fixed.
    val wm = Color(if (colors.isDark) 0xFFE9ECF2 else 0xFF12141A)

    // The default 30 dp height gives a box about 155 dp wide.
    Box(
        modifier = modifier
            .size(width = logoSize * (WM_W / WM_H), height = logoSize)
            .semantics { contentDescription = "KukeChat NEXT" },
    ) {
        // The image has a null description so the Box's semantics label is the one read out.
        Image(painterResource(logo), null, Modifier.size(logoSize), contentScale = ContentScale.Fit)
        Canvas(Modifier.fillMaxSize()) {
            // Pixels per design unit. A 90 px tall box gives s = 1.875.
            val s = size.height / WM_H
            // Scaling about the origin keeps the design-space coordinates below in their stated
            // positions.
            scale(s, s, Offset.Zero) {
                // This places the word's baseline at y = 35, about 6 units right of the 48-unit
                // logo square.
                translate(53.94f, 35.0f) {
                    // At 0.302 the 72.75-unit caps become about 22 units tall, topping out near y
                    // = 13. The path is 445.41 units wide, so it ends near x = 188, short of the
                    // badge at 196.1.
                    scale(0.302f, 0.302f, Offset.Zero) {
                        drawPath(wordKuke, wm)
                    }
                }
                // The corner radius is half the height of 19.6, which rounds both ends into a
                // pill. The pill spans y 14.2 to 33.8, centred at 24, the middle of the 48-unit
                // height.
                drawRoundRect(Color(0xFF1F6BFF), Offset(196.1f, 14.2f), Size(50.19f, 19.6f), CornerRadius(9.8f, 9.8f))
                // This baseline, 28.37, puts the scaled text (about 8.7 units tall) between y ≈
                // 19.6 and 28.37. That centres it on the badge's y = 24.
                translate(203.7f, 28.37f) {
                    // At 0.12 the path is about 34.6 units wide, so it stays inside the 50.19-unit
                    // pill.
                    scale(0.12f, 0.12f, Offset.Zero) { drawPath(wordNext, Color.White) }
                }
            }
        }
    }
}
