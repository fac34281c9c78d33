package im.qchat.app

import im.qchat.core.ClientConfig
import im.qchat.core.QClient
import java.io.File

/** Another phone in a test: a client of the bindings with its own data folder, on the same simulated server. */
fun testPhone(dir: File): QClient =
    QClient(ClientConfig(File(dir, "core.db").path, ByteArray(32), dir.path, "https://chat.example", null, ByteArray(32), ByteArray(0)))
