package im.qchat.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qchat.app.ui.core
import im.qchat.app.ui.hex
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.VerifiedBadge
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QrCode
import im.qchat.app.ui.components.QrScanner
import im.qchat.app.ui.components.QrFrame
import im.qchat.app.ui.theme.Brand
import im.qchat.core.Conversation
import im.qchat.core.QEvent
import im.qchat.core.SafetyNumber
import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.launch

/** Verify safety number: mutual QR encode/scan plus a "mark as verified" control. */
@Composable
fun VerifyScreen(peer: ByteArray, onBack: () -> Unit) {
    // The scope from rememberCoroutineScope is tied to this composition, so coroutines that
    // setVerified and the scan callback launch are cancelled when the screen leaves composition.
    val core = core()
    val scope = rememberCoroutineScope()

    // Each holder is kept as a MutableState object and not only as a delegated property, so the
    // helpers can write into it. The delegated var and val beside it read the same state.
    val contactState = remember { mutableStateOf<Conversation?>(null) }
    var contact by contactState
    val safetyState = remember { mutableStateOf<SafetyNumber?>(null) }
    val safety by safetyState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    var scanning by remember { mutableStateOf(false) }
    // The Boolean picks the success or danger colour for the message text below.
    val resultState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var result by resultState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState

    // The hex string is the effect key because ByteArray equality compares references. Two arrays
    // holding the same bytes give the same key, so the effect does not restart. Changed bytes give
    // a new key and restart both the load and the collection.
    val peerHex = peer.hex()
    LaunchedEffect(peerHex) {
        // Load once, then reload on relevant events.
        load(this, core, peer, contactState, safetyState, loadErrorState)
        core.events.collect { event ->
            val d = event.toDomain() ?: return@collect
            // Identity or message events reload the contact and the safety number, so the
            // screen keeps showing the current state.
            if (d is AppEvent.IdentityChanged || d is AppEvent.MessagesChanged) {
                // Here, this is still the LaunchedEffect scope. load does not use its scope
                // parameter.
                load(this, core, peer, contactState, safetyState, loadErrorState)
            }
        }
    }

    val name = contact.shownName()
    // A contact that is not loaded yet, or is null, counts as not verified, so the "Mark as
    // verified" branch is shown.
    val verified = contact?.verified ?: false

    QBackground {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.fillMaxWidth()) {
                RoundIconButton(QIcons.back, "Back", onClick = onBack, size = 28.dp, iconSize = 20.dp)
            }
            SectionLabel("Verify safety number", Modifier.padding(top = 8.dp))
            Text(
                "Scan $name's code in person, or compare the numbers below over a call. " +
                    "If they match, your conversation is protected from interception.",
                modifier = Modifier.padding(top = 12.dp).widthIn(max = 300.dp),
                color = Brand.dim,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 19.5.sp,
            )

            // QR section: show your own code, or the camera when scanning.
            if (scanning) {
                // The first callback argument is ignored. The camera closes first, and the scanned
                // data then goes to verifyQrCode together with the shared state holders.
                QrScanner(
                    onResult = { _, data ->
                        scanning = false
                        scope.launch { verifyQrCode(name, core, peer, data, scope, busyState, contactState, resultState) }
                    },
                    modifier = Modifier.padding(top = 20.dp).widthIn(max = 300.dp),
                    contentDescription = "Point the camera at $name's code",
                )
                QButton(
                    "Cancel",
                    { scanning = false },
                    Modifier.padding(top = 8.dp),
                    kind = QButtonKind.Ghost,
                    size = QButtonSize.Md,
                    fullWidth = false,
                )
            } else {
                QrFrame(Modifier.padding(top = 20.dp), 220.dp, "Your code for $name") {
                    // The value is copied into a local val because a delegated property cannot be
                    // smart-cast to non-null.
                    val number = safety
                    if (number != null) {
                        QrCode(number.qr, Modifier.fillMaxSize())
                    } else {
                        Text(
                            loadError?.let { "Couldn't load your safety number: $it" } ?: "Preparing your code…",
                            color = Brand.dim,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                QButton(
                    "Scan their code",
                    {
                        // The old result message is cleared before scanning, so it cannot stay on
                        // screen beside a new scan.
                        result = null
                        scanning = true
                    },
                    Modifier.padding(top = 8.dp),
                    kind = QButtonKind.Ghost,
                    size = QButtonSize.Md,
                    fullWidth = false,
                    icon = QIcons.camera,
                )
            }

            // The pair is destructured into the colour flag and the message.
            result?.let { (ok, text) ->
                Text(
                    text,
                    modifier = Modifier.padding(top = 12.dp).widthIn(max = 300.dp),
                    color = if (ok) Brand.success else Brand.danger,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.5.sp,
                )
            }

            // Safety number readout.
            GlassCard(Modifier.padding(top = 24.dp).fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
                SectionLabel("Safety number")
                // The groups are joined with single spaces. The placeholder stays until the first
                // successful safetyNumber call.
                Text(
                    safety?.groups?.joinToString(" ") ?: "…",
                    modifier = Modifier.padding(top = 10.dp).fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    color = Brand.text,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 14.sp,
                    letterSpacing = 1.3.sp,
                    lineHeight = 25.2.sp,
                )
            }

            // A verified contact gets the badge and an undo button. Otherwise the screen shows the
            // button that marks the contact verified.
            if (verified) {
                Row(
                    Modifier.padding(top = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { VerifiedBadge(true) }
                // A null message means a successful unmark shows no text. A failure still sets an
                // error result inside setVerified.
                QButton(
                    "Mark as not verified",
                    onClick = {
                        result = null
                        setVerified(scope, busyState, core, peer, contactState, resultState, false, null)
                    },
                    modifier = Modifier.padding(top = 12.dp),
                    kind = QButtonKind.Ghost,
                    loading = busy,
                )
            } else {
                // Disabled until a safety number exists, so the user cannot mark the contact
                // before a number has been shown.
                QButton(
                    "Mark as verified",
                    onClick = { setVerified(scope, busyState, core, peer, contactState, resultState, true, "$name is marked as verified.") },
                    modifier = Modifier.padding(top = 24.dp),
                    enabled = safety != null,
                    loading = busy,
                )
            }
        }
    }
}

/** Loads the contact and the safety number; a failed contact read keeps the current one. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun load(
    scope: CoroutineScope,
    core: Core,
    peer: ByteArray,
    contactState: MutableState<Conversation?>,
    safetyState: MutableState<SafetyNumber?>,
    loadErrorState: MutableState<String?>,
) {
    // These are local delegates over the caller's holders, so assignments here update the screen's
    // state directly.
    var contact by contactState
    var safety by safetyState
    var loadError by loadErrorState
    // If contact() throws or returns null, the elvis keeps the value already held. For example, a
    // network failure on reload leaves the previously shown name and verified flag unchanged.
    contact = runCatching { core.client.contact(peer) }.getOrNull() ?: contact
    // On failure the previous safety number is kept and only loadError is set. The QR code
    // therefore stays visible, and the error text appears only while no number has ever loaded.
    runCatching { core.client.safetyNumber(peer) }
        .onSuccess {
            safety = it
            loadError = null
        }
        .onFailure { loadError = it.describeError() }
}

/** Accepts a pending identity change when verifying, then refreshes the contact. */
internal fun setVerified(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    core: Core,
    peer: ByteArray,
    contactState: MutableState<Conversation?>,
    resultState: MutableState<Pair<Boolean, String>?>,
    v: Boolean,
    message: String?,
) {
    var busy by busyState
    var contact by contactState
    var result by resultState
    // busy is set inside the coroutine and reset after either outcome, so both buttons show
    // loading for the whole call.
    scope.launch {
        busy = true
        runCatching {
            // Accepting a pending identity change happens only when marking verified and the
            // contact is flagged as changed. Because it shares one runCatching with setVerified, a
            // failure here skips setVerified and is reported as the error.
            if (v && contact?.identityChanged == true) {
                core.client.acceptIdentityChange(peer)
            }
            core.client.setVerified(peer, v)
        }.onSuccess {
            // The contact is re-read so the flags come from the client. If that read fails or
            // returns null, a local copy with verified set to v is used. A null contact stays
            // null.
            contact = runCatching { core.client.contact(peer) }
                .getOrNull() ?: contact?.copy(verified = v)
            if (message != null) {
                result = true to message
            }
        }.onFailure { result = false to it.describeError() }
        // runCatching has already handled any exception, so this line runs after both success and
        // failure.
        busy = false
    }
}

/** The app-level meaning of a core event, as far as the safety screen cares. */
internal sealed interface AppEvent {
    /**
     * Both variants are data objects and carry no payload, so the screen only reacts to the kind
     * of event.
     */
    data object IdentityChanged : AppEvent
    data object MessagesChanged : AppEvent
}

/** Maps a core event to an [AppEvent]; null for events the screen ignores. */
internal fun QEvent.toDomain(): AppEvent? = when (this) {
    is QEvent.IdentityChanged -> AppEvent.IdentityChanged
    is QEvent.NewMessage, is QEvent.MessageUpdated, is QEvent.MessageExpired -> AppEvent.MessagesChanged
    else -> null
}
