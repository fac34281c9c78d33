package im.qchat.app

import im.qchat.app.lock.AppLock
import im.qchat.app.ui.chats.SecureScreen
import im.qchat.app.ui.settings.AppPrefs
import kotlinx.coroutines.flow.combine

/**
 * Re-applies the secure window flag whenever the screen-security preference,
 * the app lock state or the secure-screen holds change.
 */
internal suspend fun MainActivity.collectSecureFlags(prefs: AppPrefs) {
    // No call happens until all three flows have emitted once; the values are discarded, so any
    // change simply triggers applySecureFlag.
    combine(
        prefs.screenSecurity,
        AppLock.locked,
        SecureScreen.holds,
    ) { _, _, _ -> }.collect {
        applySecureFlag()
    }
}
