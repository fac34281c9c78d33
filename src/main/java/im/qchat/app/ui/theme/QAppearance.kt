package im.qchat.app.ui.theme

/**
 * The appearance settings: color palette, bubble style and text settings.
 */
data class QAppearance(
    val palette: QPalette = QPalettes.quantum,
    val bubbles: BubbleStyle = BubbleStyle(),
    val text: QTextSettings = QTextSettings(),
)
