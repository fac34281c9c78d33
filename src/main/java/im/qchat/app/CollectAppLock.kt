/*
 * Turns recents screenshots off while the app-lock preference is on.
 */
package im.qchat.app

import im.qchat.app.ui.settings.AppPrefs

internal suspend fun MainActivity.collectAppLock(prefs: AppPrefs) {
    prefs.appLock.collect { setRecentsScreenshotEnabled(!it) }
}
