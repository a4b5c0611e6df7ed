/*
 * Wraps composable content in a Material 3 theme that picks a light or dark color scheme and uses
 * one fixed typography. The theme string and, for "system", the device's dark-mode setting choose
 * the scheme. Headlines and titleLarge use the display font; all other styles use the body font.
 */
package id.biz.manjifood.gateway.core.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import id.biz.manjifood.gateway.R

/**
 * Both weights point at the same font resource, so Normal and SemiBold text load that one file.
 */
private val body = FontFamily(Font(R.font.manji_body, FontWeight.Normal), Font(R.font.manji_body, FontWeight.SemiBold))
private val display = FontFamily(Font(R.font.manji_display, FontWeight.Medium))

/**
 * Only the listed roles are set here; every other color role keeps the default that
 * lightColorScheme supplies.
 */
private val Light = lightColorScheme(
    primary = Color(0xFFAF5273),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF6E5EB),
    onPrimaryContainer = Color(0xFF79364F),
    secondary = Color(0xFFAF5273),
    background = Color(0xFFFCFAF9),
    onBackground = Color(0xFF29262B),
    surface = Color.White,
    onSurface = Color(0xFF29262B),
    surfaceVariant = Color(0xFFF8F2F4),
    onSurfaceVariant = Color(0xFF786C73),
    outline = Color(0xFFEADCE1),
)

/**
 * This is the dark counterpart of Light and sets the same roles, while unlisted roles fall back to
 * darkColorScheme defaults.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFE69BB4),
    onPrimary = Color(0xFF321420),
    primaryContainer = Color(0xFF44313C),
    onPrimaryContainer = Color(0xFFF6E5EB),
    secondary = Color(0xFFE69BB4),
    background = Color(0xFF201B1E),
    onBackground = Color(0xFFF7EDF1),
    surface = Color(0xFF2B2429),
    onSurface = Color(0xFFF7EDF1),
    surfaceVariant = Color(0xFF352B32),
    onSurfaceVariant = Color(0xFFC3B1BB),
    outline = Color(0xFF51424B),
)

@Composable
fun ManjiTheme(theme: String? = "system", content: @Composable () -> Unit) {
    // Only "dark", or "system" while the device is in dark mode, gives the dark scheme. Null,
    // "light" and any other string all give Light: for example, theme = null makes both checks
    // false, so dark is false.
    val dark = theme == "dark" || (theme == "system" && isSystemInDarkTheme())
    // Text styles not named here keep the Material 3 defaults.
    val t = Typography(
        headlineLarge = TextStyle(fontFamily = display, fontWeight = FontWeight.Medium, fontSize = 32.sp),
        headlineMedium = TextStyle(fontFamily = display, fontWeight = FontWeight.Medium, fontSize = 27.sp),
        titleLarge = TextStyle(fontFamily = display, fontWeight = FontWeight.Medium, fontSize = 22.sp),
        titleMedium = TextStyle(fontFamily = body, fontWeight = FontWeight.SemiBold, fontSize = 17.sp),
        bodyLarge = TextStyle(fontFamily = body, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 25.sp),
        bodyMedium = TextStyle(fontFamily = body, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 22.sp),
        bodySmall = TextStyle(fontFamily = body, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 18.sp),
        labelLarge = TextStyle(fontFamily = body, fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
        labelMedium = TextStyle(fontFamily = body, fontWeight = FontWeight.Medium, fontSize = 12.sp),
        labelSmall = TextStyle(fontFamily = body, fontWeight = FontWeight.Medium, fontSize = 11.sp),
    )
    // Everything composed inside content reads these colors and text styles through MaterialTheme.
    MaterialTheme(
        colorScheme = if (dark) Dark else Light,
        typography = t,
        content = content,
    )
}
