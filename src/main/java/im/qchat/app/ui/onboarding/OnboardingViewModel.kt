package im.qchat.app.ui.onboarding

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import im.qchat.app.QChatApp
import im.qchat.core.QException
import im.qchat.core.normalizeUsername

/** The platform token this app signs up and links as. */
internal const val PLATFORM = "android"

/**
 * State shared by the first-run screens: the chosen username, the server's sign-up mode, the
 * licence key, the recovery words of a new account and the link QR of a new device.
 */
class OnboardingViewModel(app: Application) : AndroidViewModel(app) {
    private val core get() = getApplication<QChatApp>().core

    /** The username picked on the username screen, in its normal form. */
    var username by mutableStateOf("")
        private set

    /** The server's sign-up mode from signupConfig(); null until the username screen read it. */
    var signupMode by mutableStateOf<String?>(null)
        private set

    /** The licence key typed on the licence screen; empty when none was asked for. */
    var licenceKey by mutableStateOf("")

    /** Why the last account creation failed, shown by the screen it went back to. */
    var createError by mutableStateOf<String?>(null)

    /** The new account's recovery words; emptied by [forgetWords] once they are confirmed. */
    var recoveryWords by mutableStateOf<List<String>>(emptyList())
        private set

    /** The link QR's text while this phone waits to be linked as a second device. */
    var linkQr by mutableStateOf<String?>(null)
        private set

    /** A licence key is needed to sign up unless the server is open. */
    val needsLicence: Boolean get() = signupMode != "open"

    fun startCore() {
        core.start()
    }

    fun forgetWords() {
        recoveryWords = emptyList()
    }

    /**
     * Checks [typed] and keeps it as the chosen name, reading the sign-up mode along the way.
     * Returns why it is refused, or null. A name already taken is refused by the server at
     * sign-up, which brings the user back here.
     */
    suspend fun chooseUsername(typed: String): String? {
        val name = normalizeUsername(typed) ?: return "Use 3 to 32 letters, digits, dots or underscores."
        signupMode = core.client.signupConfig().mode
        username = name
        return null
    }

    /** Creates the account and keeps its recovery words for the words screens. */
    suspend fun createAccount(username: String, licenseKey: String?, platform: String = PLATFORM) {
        recoveryWords = core.client.createAccount(username, licenseKey, platform).recoveryWords
    }

    /** Restores an account on this phone from its recovery words (and PIN, if it has one). */
    suspend fun recoverAccount(username: String, words: String, pin: String?) {
        val name = normalizeUsername(username) ?: throw QException.Invalid("not a valid username")
        core.client.recoverAccount(name, words.trim().split(Regex("\\s+")).joinToString(" "), pin, PLATFORM)
    }

    suspend fun setRecoveryPin(pin: String) {
        core.client.setRecoveryPin(pin)
    }

    /**
     * Starts linking this phone to an existing account: shows the link QR through [linkQr] and
     * returns once the other device has accepted it, expecting the history it offered.
     */
    suspend fun beginLink() {
        val request = core.client.beginLink()
        linkQr = request.qr()
        if (request.complete(PLATFORM).historyOffered) core.devicesRepo.expectIncoming()
    }
}

/** The text shown for a failed onboarding call. */
internal fun onboardingError(e: Throwable): String = when (e) {
    is QException.Refused -> when (e.code) {
        "license_required" -> "This needs a licence key."
        "license_invalid" -> "That key isn't valid, or it has already been used."
        "username_taken" -> "This username is already taken."
        else -> "The server refused this (${e.code})."
    }
    is QException.Invalid -> e.reason.replaceFirstChar { it.uppercase() }.trimEnd('.') + "."
    is QException.WrongKey -> "Those recovery words or that PIN don't match this account."
    is QException.NotFound -> "No account has that username."
    is QException.RateLimited -> "Too many attempts. Please wait a little and try again."
    is QException.Network -> "No connection to the server. Check your network and try again."
    else -> "Something went wrong. Please try again."
}
