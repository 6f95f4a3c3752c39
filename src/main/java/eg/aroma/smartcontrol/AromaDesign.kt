/*
 * Holds the app's shared colour palette as packed ARGB ints made by Color.rgb, along with integer
 * sizes and gaps for layout.
 */
package eg.aroma.smartcontrol

import android.graphics.Color

internal object AromaDesign {
    // Exact surface palette used by the app.
    val gold = Color.rgb(151, 98, 29)
    val deepGold = Color.rgb(123, 76, 22)
    val ivory = Color.rgb(252, 250, 247)
    val ink = Color.rgb(42, 43, 47)
    val secondary = Color.rgb(115, 110, 103)
    val outline = Color.rgb(233, 225, 213)
    val disabledOutline = Color.rgb(210, 205, 197)
    val softGold = Color.rgb(247, 240, 228)
    val disabledFill = Color.rgb(236, 233, 228)

    /**
     * These const vals are compile-time constants, unlike the colours, which are computed when the
     * object is first initialised.
     */
    const val controlSize = 48
    const val daySize = 48
    const val sectionGap = 16
    const val cardGap = 14
}
