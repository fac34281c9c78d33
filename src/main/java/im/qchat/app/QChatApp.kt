/*
 * Application class that owns the shared Core and starts app-wide services in a fixed order when
 * the process starts.
 */
package im.qchat.app

import android.app.Application
import im.qchat.app.data.Core
import im.qchat.app.lock.AppLock
import im.qchat.app.notify.Push
import im.qchat.app.ui.chats.ClockStyle

class QChatApp : Application() {
    /**
     * Built lazily on first access, then reused for this application instance.
     */
    val core: Core by lazy { Core(this) }
    override fun onCreate() {
        super.onCreate()
        // Migrate legacy data before anything else touches it.
        LegacyMigration.run(this)
        ClockStyle.refresh(this)
        AppLock.init(this)
        Push.init(this)
    }
}
