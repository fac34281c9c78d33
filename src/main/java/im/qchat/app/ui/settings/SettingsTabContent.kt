/*
 * Builds the settings tab as one vertically scrolling column of section labels and cards, from
 * state holders and callbacks handed in by the caller. SettingsTabContent reads those holders
 * while composing, so the screen recomposes when any of them changes. Its click handlers only
 * write back into the holders or call the given callbacks: they open sheets through flags such as
 * redeemOpen, show messages through info, and request a licence retry through the reload counter.
 * ProfileHeader draws the top card from the same profile and licence holders. The sections appear
 * in a fixed order, top to bottom.
 */
package im.qchat.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import im.qchat.app.data.Core
import im.qchat.app.data.LicenceText
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.NameWithTier
import im.qchat.app.ui.components.QMark
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.theme.Brand
import im.qchat.core.Device
import im.qchat.core.License
import im.qchat.core.MyProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every state holder and callback the settings tab needs, so the whole screen can be drawn
 * by invoking one object; it keeps no state of its own and writes only to the holders it was
 * given.
 */
internal class SettingsTabContent(
    private val onEditProfile: () -> Unit,
    private val ctx: Context,
    private val username: MutableState<String?>,
    private val me: MutableState<MyProfile?>,
    private val license: MutableState<License?>,
    private val appearance: MutableState<Boolean>,
    private val licenseError: MutableState<String?>,
    private val devices: MutableState<List<Device>?>,
    private val redeemOpen: MutableState<Boolean>,
    private val shopOpened: MutableState<Boolean>,
    private val info: MutableState<Info?>,
    private val reload: MutableIntState,
    private val confirmUsername: MutableState<Boolean>,
    private val pinOpen: MutableState<Boolean>,
    private val deleteOpen: MutableState<Boolean>,
    private val backupHint: String?,
    private val onBackups: () -> Unit,
    private val prefs: AppPrefs,
    private val blockedList: MutableState<Boolean>,
    private val onPrivateNotes: () -> Unit,
    private val privacyError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val core: Core,
    private val readReceipts: MutableState<Boolean>,
    private val typing: MutableState<Boolean>,
    private val blockedCount: MutableState<Int?>,
    private val screen: State<Boolean>,
    private val keyboard: State<Boolean>,
    private val relay: State<Boolean>,
    private val timer: State<String>,
    private val onDevices: () -> Unit,
    private val onLinkDevice: () -> Unit
) {
  /**
   * Must be called from a composable context; it re-reads all holders on each recomposition.
   */
  @Composable
  operator fun invoke() {
          // Insets come first, then scrolling, then inner padding, so the padding scrolls with the
          // content instead of staying fixed around it.
          Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().verticalScroll(state = rememberScrollState(0)).padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
          ) {
            SettingsTitle(text = "Settings")
            // The handle text falls back in two steps: username "ann" gives "@ann", and a null
            // username gives "Your account".
            val handle = username.value
            val handleText = handle?.let { s -> ("@" + s) } ?: "Your account"
            // The display name prefers the profile name, so with no profile loaded, or a null
            // name, the header shows the handle text twice: once as the name and once below it.
            val name = me.value?.name ?: handleText
            GlassCard(
              modifier = Modifier.fillMaxWidth(),
              onClick = onEditProfile,
              content = { ->
                ProfileHeader(name = name, me = me, handleText = handleText, license = license)
              }
            )
            RowsCard(
              content = { ->
                AppearanceRow(appearance)
              }
            )
            SectionLabel(text = "Licence", modifier = Modifier.padding(top = 12.dp))
            // deviceCount is null until the device list has loaded, which is separate from a
            // loaded but empty list (0).
            LicenceCard(
              license = license.value,
              error = licenseError.value,
              deviceCount = devices.value?.size,
              onRedeem = { redeemOpen.value = true },
              onBuy = {
                      val uri = LicenceText.renewUri(username.value, license.value?.tier)
                      // Without an app that can open the shop link, point the user to buying a key instead
                      runCatching {
                        // The shop link is built from the current username and licence tier, so
                        // either of them may be null here.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        // Placed after startActivity inside the same block, so shopOpened turns
                        // true only when an activity was actually started.
                        shopOpened.value = true
                      }.onFailure { info.value = Info.BuyKey }
                    },
              onRetry = { reload.intValue = reload.intValue.plus(1) }
            )
            SectionLabel(text = "Account", modifier = Modifier.padding(top = 12.dp))
            RowsCard(
              content = { ->
                SettingsTabAccountRows(handle = handleText, username = username, confirmUsername = confirmUsername, info = info, pinOpen = pinOpen, deleteOpen = deleteOpen)(this)
              }
            )
            SectionLabel(text = "Chats", modifier = Modifier.padding(top = 12.dp))
            RowsCard(
              content = { ->
                SettingsTabBackupsRow(backupHint = backupHint.orEmpty(), onBackups = onBackups)(this)
              }
            )
            StickerSettingsSection()
            SectionLabel(text = "Notifications", modifier = Modifier.padding(top = 12.dp))
            RowsCard(
              content = { ->
                SettingsTabNotificationRows(prefs = prefs)(this)
              }
            )
            SectionLabel(text = "Messages", modifier = Modifier.padding(top = 12.dp))
            // Messages and Groups share one alert row builder; only the group flag tells them
            // apart.
            RowsCard(content = { -> AlertRows(group = false) })
            SectionLabel(text = "Groups", modifier = Modifier.padding(top = 12.dp))
            RowsCard(content = { -> AlertRows(group = true) })
            // Sets the reset row apart from the two alert cards without adding another section
            // label.
            Spacer(modifier = Modifier.height(height = 12.dp))
            RowsCard(
              content = { -> ResetNotificationsRow() }
            )
            SectionLabel(text = "Privacy", modifier = Modifier.padding(top = 12.dp))
            // Each privacy holder is passed to its matching delegate parameter, so toggles and
            // errors from that card land in the caller's state.
            RowsCard(
              content = { ->
                SettingsRowsCard(
                  blockedListDelegate = blockedList,
                  onPrivateNotes = onPrivateNotes,
                  prefs = prefs,
                  privacyErrorDelegate = privacyError,
                  scope = scope,
                  core = core,
                  readReceiptsDelegate = readReceipts,
                  typingDelegate = typing,
                  blockedCountDelegate = blockedCount,
                  screenDelegate = screen,
                  keyboardDelegate = keyboard,
                  relayDelegate = relay,
                  timerDelegate = timer
                )
              }
            )
            SectionLabel(text = "Devices", modifier = Modifier.padding(top = 12.dp))
            // The device rows read the same device list and licence holders as the licence card
            // above, so both update together.
            RowsCard(
              content = { ->
                DevicesRows(onDevices = onDevices, devices = devices, license = license, onLinkDevice = onLinkDevice)
              }
            )
            SectionLabel(text = "Security", modifier = Modifier.padding(top = 12.dp))
            RowsCard(
              content = { ->
                LegalRows(info = info)
              }
            )
            SectionLabel(text = "About", modifier = Modifier.padding(top = 12.dp))
            RowsCard(
              content = { ->
                AboutRows(info = info)
              }
            )
            // Centred footer with no side padding of its own; it relies on the outer column's 16
            // dp margins.
            Column(
              modifier = Modifier.fillMaxWidth().padding(start = 0.0.dp, top = 24.dp, end = 0.0.dp, bottom = 8.dp),
              horizontalAlignment = Alignment.CenterHorizontally,
              verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
              QMark(
                size = 28.dp,
                color = Brand.soft
              )
              Text(text = "Q Chat 0.1.451", color = Brand.text, fontSize = 13.sp, lineHeight = 18.sp)
              Text(text = "Quantum Communication", color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
            }
          }
  }
}

/** The header card: my photo, name with my licence tier's badge, and my handle. */
@Composable
internal fun ProfileHeader(name: String, me: State<MyProfile?>, handleText: String, license: State<License?>) {
  // The avatar, the text column and the chevron sit 14 dp apart on one vertically centred row.
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
    // A null profile or avatar path is passed on as null, and Avatar is given the display name as
    // well.
    Avatar(name, size = 56.dp, glow = true, imagePath = me.value?.avatarPath)
    // weight(1f) makes the text column take all the width left over, which pushes the chevron to
    // the far end.
    Column(Modifier.weight(1f)) {
      // The tier is null when no licence is loaded, and NameWithTier receives that null.
      NameWithTier(name, license.value?.tier, style = TextStyle(fontSize = 18.sp, lineHeight = 24.sp))
      Text(text = handleText, color = Brand.dim, fontSize = 13.sp, lineHeight = 18.sp)
    }
    // The chevron marks the card as tappable; the tap itself is handled by the GlassCard that
    // wraps this header.
    Text(text = "›", color = Brand.dim, fontSize = 16.sp, lineHeight = 24.sp)
  }
}
