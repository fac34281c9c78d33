/*
 * Function object forwarding a font-weight string to AppearancePrefs.setFontWeight.
 */
package im.qchat.app.ui.settings

private class FontWeightSetter(private val prefs: AppearancePrefs) : (String) -> Unit {
    override fun invoke(fontWeight: String) = prefs.setFontWeight(fontWeight)
}
