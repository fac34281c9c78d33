package im.qchat.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The client API (QClient) on the core stand-in: two accounts exchange a text; a licence key is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoreStandInTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun client(name: String): QClient {
        val dir = tmp.newFolder(name)
        return QClient(ClientConfig(File(dir, "core.db").path, ByteArray(32), dir.path, "https://chat.example", null, ByteArray(32), ByteArray(0)))
    }

    @Test fun twoAccountsExchangeATextAndALicenceKeyIsRefused() = runBlocking {
        val alice = client("alice")
        val bob = client("bob")
        alice.createAccount("alice", null, "android")
        bob.createAccount("bob", null, "android")
        val events = LinkedBlockingQueue<QEvent>()
        bob.start(object : EventListener { override fun onEvent(event: QEvent) { events.add(event) } })

        alice.sendText(alice.lookupUsername("@Bob")!!, "hello bob")
        var e = events.poll(10, TimeUnit.SECONDS)
        while (e != null && e !is QEvent.NewMessage) e = events.poll(10, TimeUnit.SECONDS)
        val incoming = e as QEvent.NewMessage
        assertTrue(incoming.peer.contentEquals(alice.account().accountId))
        assertEquals(listOf("hello bob"), bob.messages(incoming.peer, 50u).map { it.body })

        try {
            alice.redeemLicense("QCHAT-1234-5678")
            fail("the licence server accepted a key")
        } catch (_: QException.Refused) {
        }
        assertEquals(LicenceState.EXPIRED, alice.license().state)
        bob.stop()
        alice.close()
        bob.close()
    }
}
