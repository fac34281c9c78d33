package im.qchat.app.ui.chats

import im.qchat.core.OutgoingFile
import java.io.File

/** Deletes the copied files of a send. */
internal fun deleteCopiedFiles(copied: List<Pair<OutgoingFile, File>>) =
    copied.forEach { it.second.deleteRecursively() }
