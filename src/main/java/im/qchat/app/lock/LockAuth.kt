package im.qchat.app.lock

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Phone-unlock prompt for the app lock.
 *
 * Accepts a weak biometric or the phone's own screen lock (PIN / pattern /
 * password), so a face/fingerprint failure is never a dead end.
 *
 * Construct it in `Activity.onCreate`: `BiometricPrompt` registers for an
 * activity result, which is only legal early in the lifecycle.
 */
class LockAuth(private val activity: FragmentActivity) {

    sealed interface Result {
        data object Success : Result
        data object Cancelled : Result
        data class Error(val message: String) : Result
    }

    /**
     * The one caller waiting on the open prompt, or null when none is waiting.
     */
    private var pending: ((Result) -> Unit)? = null

    private val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Cleared before the callback runs, because authenticate returns early while the
                // flag is set and the callback may open a new prompt.
                AppLock.authenticating = false
                // pending is taken and cleared before the call, so a prompt opened from inside the
                // callback keeps its own pending.
                val cb = pending
                pending = null
                // No caller waiting: still unlock an app that is locked.
                if (cb != null) cb(Result.Success) else if (AppLock.locked.value) AppLock.unlock()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Errors with no caller waiting are dropped after clearing the flag.
                AppLock.authenticating = false
                val cb = pending ?: return
                pending = null
                cb(
                    when (errorCode) {
                        // Our own cancel() lands here — it is not a user error to show.
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                            -> Result.Cancelled
                        // Gives the same message as the hasScreenLock check, so callers see one
                        // text for both paths.
                        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> Result.Error(NO_SCREEN_LOCK)
                        else -> Result.Error(errString.toString())
                    },
                )
            }
        },
    )

    /** Whether the phone has a PIN, pattern or password set. */
    fun hasScreenLock(): Boolean =
        (activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    /** [subtitle] is optional; null shows none. */
    fun authenticate(
        title: String,
        subtitle: String?,
        onResult: (Result) -> Unit,
    ) {
        // One prompt at a time: a second call while one is open is ignored.
        if (AppLock.authenticating) return
        // Checked before the flag is set, so this early return leaves no prompt window counting.
        if (!hasScreenLock()) {
            // Without a device credential the prompt can never succeed.
            onResult(Result.Error(NO_SCREEN_LOCK))
            return
        }
        val info =
            BiometricPrompt.PromptInfo
                .Builder()
                .setTitle(title)
                .apply { if (subtitle != null) setSubtitle(subtitle) }
                .setAllowedAuthenticators(AUTHENTICATORS)
                // No confirm button: say yes to your own phone and move on.
                .setConfirmationRequired(false)
                .build()
        // Both are set before the prompt opens, so its callbacks always find the caller and the
        // flag.
        pending = onResult
        AppLock.authenticating = true
        try {
            prompt.authenticate(info)
        } catch (e: Exception) {
            // Reset the prompt state so a failed open doesn't leave it stuck.
            AppLock.authenticating = false
            pending = null
            onResult(Result.Error(e.message ?: "Couldn't open the unlock prompt"))
        }
    }

    /** For when the locked view is disposed while a prompt is up. */
    fun cancel() {
        // The prompt answers through onAuthenticationError with ERROR_CANCELED, which the waiting
        // caller receives as Cancelled.
        if (AppLock.authenticating) prompt.cancelAuthentication()
    }

    companion object {
        const val NO_SCREEN_LOCK =
            "Your phone has no screen lock. Set a PIN, pattern or password first."

        // The same on every API level.
        val AUTHENTICATORS: Int =
            if (Build.VERSION.SDK_INT >= 30) BIOMETRIC_WEAK or DEVICE_CREDENTIAL else BIOMETRIC_WEAK or DEVICE_CREDENTIAL
    }
}
