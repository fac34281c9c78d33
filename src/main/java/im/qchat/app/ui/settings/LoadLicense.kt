/*
 * Fetches the license from the client, stores it in core and in screen state, and clears or sets
 * the error text.
 */
package im.qchat.app.ui.settings

import androidx.compose.runtime.MutableState

import im.qchat.app.data.Core
import im.qchat.core.License

internal suspend fun loadLicense(
    core: Core,
    licenseDelegate: MutableState<License?>,
    licenseErrorDelegate: MutableState<String?>,
) {
    runCatching {
        val l = core.client.license()
        core.licence.set(l)
        licenseDelegate.value = l
        licenseErrorDelegate.value = null
    }.onFailure {
        // On failure the shown license keeps its previous value; only the error text changes.
        licenseErrorDelegate.value = friendlyError(it)
    }
}
