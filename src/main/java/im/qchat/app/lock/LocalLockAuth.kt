package im.qchat.app.lock

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The screen's [LockAuth], or `null` where none is provided. */
val LocalLockAuth = staticCompositionLocalOf<LockAuth?> { null }
