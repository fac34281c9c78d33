/*
 * Each button size carries a full set of dimensions, so one choice fixes height, padding, text
 * metrics, gap, spinner and icon together.
 */
package im.qchat.app.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

enum class QButtonSize(
    val height: Dp,
    val paddingH: Dp,
    val fontSize: TextUnit,
    val lineHeight: TextUnit,
    val gap: Dp,
    val spinner: Dp,
    val icon: Dp,
) {
    /**
     * Every dimension grows strictly from Xs to Lg, for example height 28, 32, 40, 48 dp.
     */
    Xs(28.dp, 10.dp, 11.sp, 14.sp, 4.dp, 10.dp, 12.dp),
    Sm(32.dp, 12.dp, 12.sp, 16.sp, 6.dp, 12.dp, 14.dp),
    Md(40.dp, 16.dp, 14.sp, 20.sp, 8.dp, 14.dp, 16.dp),
    Lg(48.dp, 24.dp, 16.sp, 24.sp, 10.dp, 18.dp, 18.dp),
}
