package im.qchat.app.ui.settings

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.view.PixelCopy
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.work.testing.WorkManagerTestInitHelper
import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import im.qchat.app.data.Core
import im.qchat.app.lock.AppLock
import im.qchat.app.ui.theme.QPalettes
import im.qchat.app.testPhone
import im.qchat.app.ui.hex
import im.qchat.app.ui.theme.Wallpaper
import im.qchat.core.OutgoingFile
import im.qchat.core.QClient
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Settings jobs, from the app's start on the core stand-in, with an account made by the app's own client. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()

    /** One account per test: the stand-in's server lives as long as the test JVM. */
    private val name = "alice" + System.nanoTime() % 1_000_000_000

    private var words = emptyList<String>()

    /** Makes the account, starts the app and opens the Settings tab. */
    private fun startOnSettings(): ActivityScenario<MainActivity> {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        words = runBlocking { app.core.client.createAccount(name, null, "android") }.recoveryWords
        // Robolectric starts no content provider: the one that sets up the process lifecycle is started here.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Settings").performClick()
        compose.waitForIdle()
        return scenario
    }

    /** The app's prefs outlive a test in this sandbox: each test leaves the lock off and the looks as installed. */
    @After fun freshPrefs() {
        AppLock.setEnabled(false)
        AppPrefs.of(app).appearance.resetAll(app)
    }

    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    @Test fun settingsTabShowsTheUsername() {
        startOnSettings()
        compose.onAllNodesWithText("@$name").onFirst().assertIsDisplayed()
    }

    @Test fun aLicenceKeyIsRefusedWithTheAppsMessage() {
        startOnSettings()
        // The licence card's, below home's licence banner that offers the same.
        compose.onAllNodesWithText("Enter key").onLast().performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("QCHAT-1234-5678")
        compose.onNodeWithText("Redeem").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("code=license_invalid").fetchSemanticsNodes().isNotEmpty() }
    }

    /** What the window draws, as pixels (the native graphics mode makes them real). */
    private fun drawn(scenario: ActivityScenario<MainActivity>): Bitmap {
        compose.waitForIdle()
        lateinit var bitmap: Bitmap
        scenario.onActivity {
            val view = it.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    @Test fun paletteAndTextSizeChangeWhatTheAppDraws() {
        val scenario = startOnSettings()
        tap("Appearance")
        val before = drawn(scenario)
        val smallHeight = compose.onNodeWithText("APPEARANCE").fetchSemanticsNode().size.height
        tap("Glacier")
        assertFalse(before.sameAs(drawn(scenario)))
        compose.onNodeWithContentDescription("Text size").performSemanticsAction(SemanticsActions.SetProgress) { it(lastTextScaleStep) }
        compose.waitForIdle()
        assertTrue(compose.onNodeWithText("APPEARANCE").fetchSemanticsNode().size.height > smallHeight)
    }

    /** The chosen accent draws the selected swatch's ring (its inner ring sits 2 to 4 dp outside the swatch's colour). */
    @Test fun anAccentChoiceChangesTheAccent() {
        val scenario = startOnSettings()
        tap("Appearance")
        val swatch = compose.onNodeWithContentDescription("ember accent").performScrollTo()
        swatch.performClick()
        val b = swatch.fetchSemanticsNode().boundsInWindow
        val x = b.left - with(compose.density) { 3.dp.toPx() }
        assertEquals(QPalettes.ember.accent.toArgb(), drawn(scenario).getPixel(x.toInt(), b.center.y.toInt()))
    }

    @Test fun devicesScreenListsThisDeviceAndRenamesIt() {
        startOnSettings()
        compose.onNode(hasText("Devices") and hasClickAction()).performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Rename").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Work phone")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Work phone · This device").fetchSemanticsNodes().isNotEmpty() }
    }

    /** The licence is free and expired (the stand-in's is never paid): its device cap refuses a second device. */
    @Test fun linkingASecondDeviceIsRefusedAtTheLicencesDeviceCap() {
        startOnSettings()
        compose.onNode(hasText("Devices") and hasClickAction()).performScrollTo().performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("You've reached 1 device and your licence has expired. Remove one or renew.").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Link new device").assertIsNotEnabled()
    }

    @Test fun privateNotesShowTheRenewNotice() {
        startOnSettings()
        tap("Private notes")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Renew to create private notes").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun appLockShowsTheLockScreenAfterTimeAway() {
        val scenario = startOnSettings()
        // The toggle asks the app's LockAuth: this host has no screen lock, so it explains that;
        // what a confirmed prompt then runs (AppLock.setEnabled) turns the lock on.
        compose.onNodeWithContentDescription("App lock").performScrollTo().performClick()
        compose.onNodeWithText("No screen lock", ignoreCase = true).assertExists()
        // The last "Not now": home's first-run prompt, opened first, is below this one.
        compose.onAllNodesWithText("Not now").onLast().performClick()
        AppLock.setEnabled(true)
        compose.onNodeWithText("Lock after", ignoreCase = true).assertExists()
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("LOCKED").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun otherPhone(who: String): QClient {
        val dir = tmp.newFolder(who)
        return testPhone(dir)
    }

    /** Answers the activity's last request for a result (a system picker) with [data]. */
    private fun pickerAnswers(scenario: ActivityScenario<MainActivity>, data: Intent) = scenario.onActivity {
        val shadow = shadowOf(it)
        val asked = shadow.nextStartedActivityForResult
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** the header card opens the profile editor; the picked photo decodes in the preview (real pixels here);
     *  the saved name reaches the core and the header. */
    @Test fun editsTheDisplayNameAndPhotoFromSettings() {
        val scenario = startOnSettings()
        compose.onAllNodesWithText("@$name").onFirst().performClick()
        waitFor("Edit profile")
        compose.onNode(hasSetTextAction()).performTextInput("Ada Lovelace")
        // The system photo picker answers with a picture.
        val photo = tmp.newFile("me.png")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("Choose photo").performClick()
        pickerAnswers(scenario, Intent().setData(Uri.fromFile(photo)))
        waitFor("Remove photo")
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Profile photo preview").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Edit profile").fetchSemanticsNodes().isEmpty() }
        val saved = runBlocking { app.core.client.myProfile() }
        assertEquals("Ada Lovelace", saved.name)
        assertTrue(File(saved.avatarPath!!).readBytes().contentEquals(photo.readBytes()))
        if (compose.onAllNodesWithText("Ada Lovelace").fetchSemanticsNodes().isEmpty()) compose.onNodeWithText("Settings").performClick()
        waitFor("Ada Lovelace")
    }

    @Config(shadows = [ShadowDetachableFd::class])
    @Test fun aFolderBackupRestoresIntoAFreshApp() {
        val scenario = startOnSettings()
        val bob = otherPhone("bob")
        val bobId = runBlocking { bob.createAccount("bob" + System.nanoTime() % 1_000_000_000, null, "android").accountId }
        runBlocking { bob.sendText(app.core.client.account().accountId, "kept in the backup", null) }
        val folder = tmp.newFolder("phone-folder")
        val tree = FolderDocuments.serve(folder)
        tap("Backups")
        tap("Choose folder")
        pickerAnswers(scenario, Intent().setData(tree))
        tap("Backup")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Last backup:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val backup = folder.listFiles().orEmpty().single()

        // A fresh app: its own data dir, its own client, the account recovered with its words.
        val dir = tmp.newFolder("fresh")
        val freshContext = object : ContextWrapper(app) {
            override fun getNoBackupFilesDir() = File(dir, "no_backup").apply { mkdirs() }
            override fun getFilesDir() = File(dir, "files").apply { mkdirs() }
            override fun getCacheDir() = File(dir, "cache").apply { mkdirs() }
        }
        val fresh = Core(freshContext)
        runBlocking { fresh.client.recoverAccount(name, words.joinToString(" "), null, "android") }
        val vm = RestoreViewModel(fresh.backups, BackupText::error)
        runBlocking {
            pickAndUse(vm, freshContext, DocumentsContract.buildDocumentUriUsingTree(tree, backup.path))
            vm.restore((vm.step.value as RestoreStep.Found).source)
        }
        assertTrue(vm.step.value is RestoreStep.Done)
        assertEquals(listOf("kept in the backup"), runBlocking { fresh.client.messages(bobId, 50u) }.map { it.body })
    }

    /** Another account, accepted by this one, writes to it with [send]; its chat is opened from Chats. */
    private fun openChatFrom(who: String, send: suspend QClient.(me: ByteArray) -> Unit): ByteArray {
        val phone = otherPhone(who)
        val id = runBlocking { phone.createAccount(who + System.nanoTime() % 1_000_000_000, null, "android").accountId }
        runBlocking { phone.setProfile(who, null, false); app.core.client.accept(id); phone.send(app.core.client.account().accountId) }
        compose.onAllNodesWithText("Chats").onFirst().performClick()
        waitFor(who)
        compose.onNodeWithText(who).performClick()
        waitFor("Renew to send messages")
        return id
    }

    /** A chat drawn on its own solid wallpaper, another chat on the app-wide one. */
    @Test fun eachChatIsDrawnOnItsWallpaper() {
        val scenario = startOnSettings()
        val looks = AppPrefs.of(app).appearance
        looks.setWallpaper(app, null, Wallpaper("solid", "ff7c2d12"))
        for ((who, own) in listOf("Bob" to "ff14532d", "Carol" to null)) {
            val id = openChatFrom(who) { sendText(it, "hi", null) }
            if (own != null) looks.setWallpaper(app, id.hex(), Wallpaper("solid", own))
            val shot = drawn(scenario)
            assertEquals((own ?: "ff7c2d12").toLong(16).toInt(), shot.getPixel(shot.width / 2, shot.height / 2))
            Espresso.pressBack()
        }
    }

    /** The node described as [desc], as its window's pixel copy shows it (drawn in hardware, so render effects apply). */
    private fun copied(desc: String): Bitmap {
        compose.waitForIdle()
        val node = compose.onNodeWithContentDescription(desc).fetchSemanticsNode()
        val view = (node.root as ViewRootForTest).view
        val window = generateSequence(view.parent) { it.parent }.filterIsInstance<DialogWindowProvider>().firstOrNull()?.window
            ?: (view.context as Activity).window
        val shot = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, shot, {}, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        val r = node.boundsInWindow
        return Bitmap.createBitmap(shot, r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
    }

    /** A view-once photo taken sideways (EXIF: turned 90°) shows upright: its left, red half on top. */
    @Test fun aSidewaysViewOncePhotoShowsUpright() {
        startOnSettings()
        val photo = tmp.newFile("side.jpg")
        val pixels = IntArray(40 * 20) { if (it % 40 < 20) Color.RED else Color.BLUE }
        photo.outputStream().use { Bitmap.createBitmap(pixels, 40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        openChatFrom("Dora") { sendFiles(it, listOf(OutgoingFile(photo.path, "image/jpeg", "side.jpg")), null, null, true) }
        compose.onNodeWithText("Tap to view").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("View-once photo").fetchSemanticsNodes().isNotEmpty() }
        val shot = copied("View-once photo")
        val top = shot.getPixel(shot.width / 2, shot.height / 4)
        val bottom = shot.getPixel(shot.width / 2, shot.height * 3 / 4)
        assertTrue("$top over $bottom", Color.red(top) > 200 && Color.blue(top) < 60 && Color.blue(bottom) > 200 && Color.red(bottom) < 60)
    }

    /** The full long-press menu blurs the chat behind it: the back button loses its sharp edges. */
    @Test fun theFocusMenuBlursTheChatBehindIt() {
        startOnSettings()
        openChatFrom("Erin") { sendText(it, "look closer", null) }
        fun edge() = copied("Back").let { b ->
            (1 until b.width).maxOf { x -> (0 until b.height).maxOf { y -> abs(Color.green(b.getPixel(x, y)) - Color.green(b.getPixel(x - 1, y))) } }
        }
        val sharp = edge()
        compose.onNodeWithText("look closer").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("More actions").performClick()
        val blurred = edge()
        assertTrue("$sharp, then $blurred", blurred * 8 < sharp)
    }

    private companion object {
        val lastTextScaleStep = (im.qchat.app.ui.theme.QTextScales.size - 1).toFloat()
    }
}
