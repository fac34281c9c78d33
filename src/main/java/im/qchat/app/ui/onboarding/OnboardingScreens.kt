/*
 * The sign-up and sign-in screens a new install walks through: welcome, choosing between linking
 * and recovering, username, licence key, and the account-creation wait. The screens pass data
 * through the shared OnboardingViewModel: username, needsLicence, licenceKey and createError.
 * UsernameScreen calls chooseUsername and then reads needsLicence. LicenceScreen stores the
 * trimmed key. FreezingScreen creates the account from the stored username and key. If creation
 * fails, it writes createError and routes back to the username or licence step, and that step then
 * shows the reason. OnboardingPage gives the steps one shared layout, and the welcome screen uses
 * QScreen directly.
 */
package im.qchat.app.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.Freezing
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QMark
import im.qchat.app.ui.components.QScreen
import im.qchat.app.ui.components.Title
import im.qchat.app.ui.theme.Brand
import kotlinx.coroutines.launch

/** One onboarding step: an optional back arrow, a title block, the step's body and its buttons. */
@Composable
internal fun OnboardingPage(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    bottom: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The back arrow is drawn only when an onBack callback is given.
    QScreen {
        if (onBack != null) {
            Box(
                Modifier.size(40.dp).clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = "Back" },
                contentAlignment = Alignment.CenterStart,
            ) { QIcon(QIcons.back, size = 22.dp, tint = Brand.soft) }
        }
        Spacer(Modifier.height(24.dp))
        Title(title, subtitle)
        Spacer(Modifier.height(24.dp))
        // The body takes the leftover height and scrolls inside it, so the bottom buttons stay
        // visible below it however long the body is.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), content = bottom)
    }
}

@Composable
fun WelcomeScreen(onNew: () -> Unit, onHaveAccount: () -> Unit) {
    QScreen(crack = true) {
        // Weight(1f) lets the centred brand block fill the space above, which pins the two buttons
        // to the bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            QMark(size = 88.dp, glow = true)
            Spacer(Modifier.height(32.dp))
            Text("Q CHAT", color = Brand.text, fontSize = 36.sp, fontWeight = FontWeight.ExtraLight, letterSpacing = 0.35.em)
            Spacer(Modifier.height(16.dp))
            Text(
                "Private messages, calls and groups. No phone number, no email: just a username.",
                color = Brand.dim, fontSize = 15.sp, lineHeight = 22.sp, textAlign = TextAlign.Center,
            )
        }
        QButton("Create an account", onClick = onNew)
        Spacer(Modifier.height(8.dp))
        QButton("I have an account", onClick = onHaveAccount, kind = QButtonKind.Ghost)
    }
}

@Composable
fun HaveAccountScreen(onLink: () -> Unit, onRecover: () -> Unit, onBack: () -> Unit) {
    OnboardingPage(
        title = "Welcome back",
        subtitle = "Use this phone with the account you already have.",
        onBack = onBack,
        bottom = {
            QButton("Link to my other phone", onClick = onLink)
            QButton("Recover with my recovery words", onClick = onRecover, kind = QButtonKind.Ghost)
        },
    ) {
        Text(
            "Still have your other phone? Link this one to it: scan a code and both stay signed in.\n\n" +
                "Lost it? Recover your account with your 24 recovery words. Your other phones are then signed out.",
            color = Brand.dim, fontSize = 14.sp, lineHeight = 21.sp,
        )
    }
}

/** Picks the username; [onNext] says whether the server wants a licence key before sign-up. */
@Composable
fun UsernameScreen(vm: OnboardingViewModel, onNext: (needsLicence: Boolean) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The field starts from the stored username, so returning to this step keeps what was chosen
    // before.
    var name by remember { mutableStateOf(vm.username) }
    var busy by remember { mutableStateOf(false) }
    // A failed sign-up that came back here (for example a name taken meanwhile) shows its reason.
    var error by remember(vm.createError) { mutableStateOf(vm.createError) }
    // chooseUsername's return value becomes the error, so a non-null result means refusal. A
    // thrown exception is turned into text by onboardingError. The screen moves on only when no
    // error is left.
    fun next() {
        busy = true
        error = null
        scope.launch {
            error = try {
                vm.chooseUsername(name)
            } catch (e: Throwable) {
                onboardingError(e)
            }
            busy = false
            if (error == null) {
                // Clearing the stored reason stops it from being shown again the next time this
                // screen is composed, because error is remembered against vm.createError.
                vm.createError = null
                // needsLicence is read after chooseUsername has finished, so the value reflects
                // that call.
                onNext(vm.needsLicence)
            }
        }
    }
    OnboardingPage(
        title = "Choose a username",
        subtitle = "People find you by it. You can't change it later.",
        onBack = onBack,
        bottom = { QButton("Continue", onClick = ::next, enabled = name.isNotBlank(), loading = busy) },
    ) {
        QInput(
            value = name,
            onValueChange = { name = it; error = null },
            label = "Username",
            placeholder = "e.g. frost_42",
            error = error,
            icon = QIcons.contacts,
        )
    }
}

/** Takes the licence key that sign-up needs; a key the licence server refused is shown here. */
@Composable
fun LicenceScreen(vm: OnboardingViewModel, onFreeze: () -> Unit, onBack: () -> Unit) {
    // The field starts from the key stored earlier, if any.
    var key by remember { mutableStateOf(vm.licenceKey) }
    OnboardingPage(
        title = "Enter your licence key",
        subtitle = "Sign-up on this server needs a licence key.",
        onBack = onBack,
        bottom = {
            QButton("Continue", onClick = {
                vm.licenceKey = key.trim()
                vm.createError = null
                onFreeze()
            }, enabled = key.isNotBlank())
        },
    ) {
        QInput(
            value = key,
            onValueChange = { key = it; vm.createError = null },
            label = "Licence key",
            placeholder = "XXXX-XXXX-XXXX-XXXX",
            error = vm.createError,
            icon = QIcons.lock,
        )
    }
}

/**
 * Creates the account while the snowflake turns. On success goes on to the words; on a refusal
 * goes back to the step that can fix it ("licence" for the key, else "username"), which shows why.
 */
@Composable
fun FreezingScreen(vm: OnboardingViewModel, onWords: () -> Unit, onBack: (route: String) -> Unit) {
    // Leaving mid-way is not offered: the account may already exist on the server.
    BackHandler {}
    val turn = rememberInfiniteTransition(label = "freezing")
    // The angle runs linearly from 0 to 360 over 6000 ms and restarts each time, giving one full
    // turn every six seconds.
    val angle by turn.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Restart),
        label = "angle",
    )
    // This runs once on entry. A blank licence key is passed as null.
    LaunchedEffect(Unit) {
        try {
            vm.createAccount(vm.username, vm.licenceKey.ifBlank { null })
            onWords()
        } catch (e: Throwable) {
            // The reason is stored before navigating, so the step it routes to can show it.
            vm.createError = onboardingError(e)
            // A licence refusal is a Refused whose code starts with "license". It leads back to
            // the licence step only when a key was asked for. Any other failure, or a licence
            // refusal when no key was asked for, leads back to the username step.
            val licence = e is im.qchat.core.QException.Refused && e.code.startsWith("license")
            onBack(if (licence && vm.needsLicence) "licence" else "username")
        }
    }
    QScreen {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Freezing("Freezing your keys…", angle)
        }
    }
}
