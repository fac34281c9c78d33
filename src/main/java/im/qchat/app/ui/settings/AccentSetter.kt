/*
 * Function object forwarding a nullable accent value to AppearancePrefs.setAccent.
 */
package im.qchat.app.ui.settings

internal class AccentSetter(private val prefs: AppearancePrefs) : (Int?) -> Unit {
    override fun invoke(accent: Int?) = prefs.setAccent(accent)
}
