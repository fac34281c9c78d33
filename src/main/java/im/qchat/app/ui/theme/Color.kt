/*
 * Fixed colour constants for the Quantum dark theme. The glass, own-bubble and glow tokens only
 * change the alpha of QCard or QAccent, so editing either base colour also shifts every token
 * derived from it.
 */
package im.qchat.app.ui.theme

import androidx.compose.ui.graphics.Color

// ═══ Quantum — тёмная тема с холодным cyan-акцентом ═══

val QBg = Color(0xFF050B14)
val QDeep = Color(0xFF0A1220)
val QSurface = Color(0xFF0D1826)
val QCard = Color(0xFF101D2E)
val QLine = Color(0x2638BDF8)
val QAccent = Color(0xFF0EA5E9)
val QSoft = Color(0xFF7DD3FC)
val QText = Color(0xFFE2F3FF)
val QDim = Color(0xFF64809A)
val QDanger = Color(0xFFF87171)
val QSuccess = Color(0xFF34D399)
val QGlass = QCard.copy(alpha = 0.80f)
val QBubbleOwn = QAccent.copy(alpha = 0.20f)
val QBubbleOwnBorder = QAccent.copy(alpha = 0.40f)
val QGlow = QAccent.copy(alpha = 0.35f)
val QGlowSoft = QAccent.copy(alpha = 0.15f)
