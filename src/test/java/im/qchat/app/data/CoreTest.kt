/*
 * Checks the app's shared core end to end. The core starts without an account, gets one through
 * its own client, and starts. A second QClient with its own storage then sends a text, and the
 * core's events flow must deliver a NewMessage whose peer is that sender. The collector is started
 * before the send, and the core is stopped last.
 */
package im.qchat.app.data

import androidx.test.core.app.ApplicationProvider
import im.qchat.app.QChatApp
import im.qchat.core.ClientConfig
import im.qchat.core.QClient
import im.qchat.core.QEvent
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's core hub: an account made through it, and another account's message reaching its events. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @Test fun accountAndEventsFromAnotherAccount() = runBlocking {
        val core = ApplicationProvider.getApplicationContext<QChatApp>().core
        // Relies on Robolectric giving each test a fresh application, so no earlier account
        // exists.
        assertFalse(core.hasAccount)
        core.client.createAccount("alice_core", null, "android")
        assertTrue(core.hasAccount)
        assertTrue(core.start())

        val dir = Files.createTempDirectory("bob").toFile()
        // Bob's database and files live in their own temporary directory, apart from the core's
        // storage.
        val bob = QClient(
            ClientConfig(File(dir, "qchat.db").path, ByteArray(32), dir.path, "https://server.invalid", null, ByteArray(0), ByteArray(0)),
        )
        bob.createAccount("bob_core", null, "android")

        // Subscribed before the message is sent, so the event cannot slip past.
        val heard = async(start = CoroutineStart.UNDISPATCHED) {
            // filterIsInstance skips every other event type, first() ends collection at the first
            // NewMessage, and withTimeout fails the wait after 10 s.
            withTimeout(10_000) { core.events.filterIsInstance<QEvent.NewMessage>().first() }
        }
        bob.sendText(core.client.account().accountId, "hello", null)
        // assertArrayEquals compares contents, whereas ByteArray equality compares references.
        assertArrayEquals(bob.account().accountId, heard.await().peer)
        core.stop()
    }
}
