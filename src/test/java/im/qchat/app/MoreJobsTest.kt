/*
 * Drives the app through Compose UI on Robolectric in four end-to-end tests: restoring another
 * phone's folder backup during onboarding, the licence gate on private notes, the app-held
 * connection chosen after onboarding, and the backup work schedule. Other phones are separate
 * QClient instances in their own temporary folders, while the app's client is reached through
 * app.core.client; system pickers are answered through the activity's shadow.
 */
package im.qchat.app

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import im.qchat.app.data.backups.WorkBackupScheduler
import im.qchat.app.notify.ConnectionService
import im.qchat.app.notify.Push
import im.qchat.app.notify.PushMode
import im.qchat.app.notify.WatchdogReceiver
import im.qchat.app.ui.settings.FolderDocuments
import im.qchat.app.ui.settings.ShadowDetachableFd
import im.qchat.core.BackupSettings
import im.qchat.core.BackupUnlock
import im.qchat.core.BackupTarget
import im.qchat.core.MediaRestoreResult
import im.qchat.core.OutgoingFile
import im.qchat.core.QClient
import im.qchat.core.RestoreSource
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Restore in onboarding, private notes, how messages arrive and the backup schedule, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class MoreJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()
    /**
     * Appends nanoTime modulo one billion; for example, 12_345_678_901_234 gives "moved678901234",
     * so usernames from different runs and tests differ.
     */
    private fun unique(name: String) = name + System.nanoTime() % 1_000_000_000

    /**
     * WorkManager is set up here, before launch, so work the app enqueues lands in the test
     * instance that the schedule test inspects.
     */
    @Before fun reset() {
        // The default ViewModel factory keeps the first test's Application in a static (see OnboardingTest).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Installs a synchronous test WorkManager; the test driver used in the schedule test
        // exists only after this call.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    private fun launch(): ActivityScenario<MainActivity> {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        return ActivityScenario.launch<MainActivity>(MainActivity::class.java).also { compose.waitForIdle() }
    }

    private fun otherPhone(who: String): QClient {
        // TemporaryFolder.newFolder fails if a name is asked for twice in one test, so each phone
        // needs its own name.
        val dir = tmp.newFolder(who)
        return testPhone(dir)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matches exact text with a click action and takes the first match; scrolling is tried inside
     * runCatching because nodes outside a scrollable container cannot scroll.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        .apply { runCatching { performScrollTo() } }.performClick()

    /** Answers the activity's last request for a result (a system picker) with [data]. */
    private fun pickerAnswers(scenario: ActivityScenario<MainActivity>, data: Intent) = scenario.onActivity {
        val shadow = shadowOf(it)
        // Delivers RESULT_OK with data to the intent the activity last started for a result, so
        // call this after the tap that opened the picker.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    @Config(shadows = [ShadowDetachableFd::class])
    @Test fun onboardingRestoresChatsFromAnotherPhonesFolderBackup() {
        val name = unique("moved")
        val old = otherPhone("old")
        // The recovery words serve both to recover in the app and to unlock the media restore at
        // the end.
        val words = runBlocking { old.createAccount(name, null, "android") }.recoveryWords
        val bobId = runBlocking { otherPhone("bob").createAccount(unique("bob"), null, "android").accountId }
        // Writes 64 bytes, matching the "· 64 B media" line expected below.
        val photo = tmp.newFile("beach.png").apply { writeBytes(ByteArray(64)) }
        // The caption sent with the photo is the body checked after the restore.
        runBlocking { old.sendFiles(bobId, listOf(OutgoingFile(photo.path, "image/png", "beach.png")), "kept in the backup", null, false) }
        val folder = tmp.newFolder("phone-folder")
        val tree = FolderDocuments.serve(folder)
        val backup = File(folder, "QChat-backup-old.fcbk")
        // The backup is written straight into the served folder, so the app can open it through
        // the tree Uri.
        runBlocking { old.backupNow(BackupTarget.File(backup.path, tmp.newFolder("staging").path), BackupSettings(true, emptyMap(), "0.1.451"), null) }

        val scenario = launch()
        tap("I have an account")
        tap("Recover with my recovery words")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(name)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(words.joinToString(" "))
        tap("Recover")
        // Nothing in Q Chat storage: the flow offers the backup file.
        waitFor("Open a backup file")
        tap("Open a backup file")
        // The document id is the backup's absolute path within the served tree.
        pickerAnswers(scenario, Intent().setData(DocumentsContract.buildDocumentUriUsingTree(tree, backup.path)))
        waitFor("Backup from today")
        waitFor("· 64 B media")
        // Waits for a clickable Restore, since tap fails at once when no matching node exists yet.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Restore") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap("Restore")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Done") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap("Done")
        waitFor("Settings")
        // Reads up to 50 messages with bob through the app's client; only the restored caption may
        // be there.
        assertEquals(listOf("kept in the backup"), runBlocking { app.core.client.messages(bobId, 50u) }.map { it.body })
        // The photo came back with it: the media restore counts it.
        val media = runBlocking { app.core.client.restoreBackupMedia(RestoreSource.File(backup.path), BackupUnlock.RecoveryWords(words.joinToString(" ")), null) }
        // Media is restored again from the same file and words, outside the UI.
        assertEquals(MediaRestoreResult(1u, 0u, 0u), media)
    }

    @Test fun creatingAPrivateNoteStaysBehindTheLicence() {
        // The account is made on the app's client before launch, so the app opens where Settings
        // can be tapped.
        runBlocking { app.core.client.createAccount(unique("notes"), null, "android") }
        launch()
        tap("Settings")
        tap("Private notes")
        // The stand-in's licence is expired: the screen offers renewing instead of a new note.
        waitFor("Renew to create private notes")
        compose.onNodeWithText("New private note").assertDoesNotExist()
    }

    @Test fun withoutFirebaseOrUnifiedPushTheAppHoldsItsOwnConnection() {
        val name = unique("conn")
        val words = runBlocking { otherPhone("old").createAccount(name, null, "android") }.recoveryWords
        launch()
        // Finishing onboarding (here: recovered, restore skipped) applies how messages arrive.
        tap("I have an account")
        tap("Recover with my recovery words")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(name)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(words.joinToString(" "))
        tap("Recover")
        waitFor("Skip for now")
        tap("Skip for now")
        waitFor("Settings")
        assertEquals(PushMode.CONNECTION, Push.mode.value)
        // nextStartedService hands back the next intent the app passed to startService.
        val started = shadowOf(app).nextStartedService
        assertEquals(ConnectionService::class.java.name, started.component?.className)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.any { shadowOf(it.operation).savedIntent.component?.className == WatchdogReceiver::class.java.name })
        // The started service holds the connection in the foreground.
        val service = Robolectric.buildService(ConnectionService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("Connected for new messages", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
    }

    @Config(shadows = [ShadowDetachableFd::class])
    @Test fun theBackupFrequencyReachesTheSchedule() {
        runBlocking { app.core.client.createAccount(unique("sched"), null, "android") }
        val scenario = launch()
        tap("Settings")
        tap("Backups")
        tap("Choose folder")
        val folder = tmp.newFolder("phone-folder")
        pickerAnswers(scenario, Intent().setData(FolderDocuments.serve(folder)))
        compose.waitForIdle()
        // Re-queries on every call, so each assertion sees the current state; single fails unless
        // exactly one entry exists.
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WorkBackupScheduler.WORK_NAME).get().single()
        // A folder with the default daily frequency (media included): nightly, on unmetered network and charger.
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        assertEquals(TimeUnit.DAYS.toMillis(1), work().periodicityInfo?.repeatIntervalMillis)
        assertEquals(NetworkType.UNMETERED, work().constraints.requiredNetworkType)
        assertTrue(work().constraints.requiresCharging())
        // When night comes and the phone charges on Wi-Fi, the scheduled run writes a backup into the folder.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(work().id); setInitialDelayMet(work().id) }
        // Passes once any file in the folder has bytes.
        compose.waitUntil(10_000) { folder.listFiles().orEmpty().any { it.length() > 0 } }
        tap("Weekly").performScrollTo().performClick()
        compose.waitForIdle()
        // The same unique work now has a seven-day interval.
        assertEquals(TimeUnit.DAYS.toMillis(7), work().periodicityInfo?.repeatIntervalMillis)
        tap("Manual only").performScrollTo().performClick()
        compose.waitForIdle()
        // Manual only cancels the unique work; work() still finds the cancelled entry.
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }
}
