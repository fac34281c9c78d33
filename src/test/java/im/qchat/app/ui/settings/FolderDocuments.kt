/*
 * Serves a folder made by a test through the documents-provider API, with each file's path as its
 * document id, and shadows ParcelFileDescriptor so that descriptors from it can be detached under
 * Robolectric. serve registers the provider under AUTHORITY and returns the folder's tree uri. The
 * query methods build cursor rows straight from the files a path names. openDocument hands out a
 * ParcelFileDescriptor, which ShadowDetachableFd can turn into a native descriptor of this process
 * through libc's open.
 */
package im.qchat.app.ui.settings

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import com.sun.jna.Native
import com.sun.jna.Platform
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.RandomAccessFile

/**
 * A folder made by a test, served as a documents tree (what the system's folder picker hands the app):
 * document ids are the files' paths.
 */
class FolderDocuments : DocumentsProvider() {
    override fun onCreate() = true

    /**
     * No root rows are ever added: the cursor only has the requested columns, or just the root id
     * when none are asked for.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        rows(projection, listOf(File(documentId)))

    /**
     * listFiles gives null for a path that is not a readable directory; orEmpty turns that into an
     * empty cursor.
     */
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        rows(projection, File(parentDocumentId).listFiles().orEmpty().toList())

    /**
     * The trailing slash keeps a sibling like "/ab" from counting as a child of "/a"; a file at
     * any depth below the parent counts.
     */
    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")

    /**
     * createNewFile leaves an existing file untouched and its path is still returned; mimeType
     * plays no part.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String =
        File(parentDocumentId, displayName).also { it.createNewFile() }.path

    override fun deleteDocument(documentId: String) { File(documentId).delete() }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

    /**
     * Without a projection only the id and name columns are filled; any other requested column
     * gets null.
     */
    private fun rows(projection: Array<out String>?, files: List<File>) =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            for (f in files) addRow(columnNames.map { c ->
                when (c) {
                    Document.COLUMN_DOCUMENT_ID -> f.path
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                    Document.COLUMN_SIZE -> f.length()
                    else -> null
                }
            }.toTypedArray())
        }

    companion object {
        const val AUTHORITY = "im.qchat.test.folder"

        /** Serves [dir] and returns its tree uri, as the folder picker would. */
        fun serve(dir: File): android.net.Uri {
            // The provider is exported, grants uri permissions and needs MANAGE_DOCUMENTS for both
            // reading and writing.
            Robolectric.buildContentProvider(FolderDocuments::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            })
            // The folder's path becomes the tree's root document id, so child ids built from it
            // are plain paths too.
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.path)
        }
    }
}

/**
 * Robolectric has no detachFd (the framework's needs libcore's descriptor owner ids): here the detached
 * descriptor is a plain one of this process on the same file, as on a device, and the caller closes it.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowDetachableFd : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int {
        // realObject is the ParcelFileDescriptor that this shadow stands behind.
        val real = ReflectionHelpers.getField<ParcelFileDescriptor>(this, "realObject")
        // A descriptor that wraps another detaches through the wrapped one.
        ReflectionHelpers.getField<ParcelFileDescriptor?>(real, "mWrapped")?.let { return it.detachFd() }
        val file = ReflectionHelpers.getField<File>(this, "origFile")
        // Any mode with the write-only bit set opens for writing; any other mode opens read-only.
        val writes = ReflectionHelpers.getField<Int>(this, "origMode") and ParcelFileDescriptor.MODE_WRITE_ONLY != 0
        // libc's open returns -1 on failure, and that value is passed back unchanged.
        val fd = LibC.open(file.path, if (writes) O_WRONLY else O_RDONLY, 0)
        // The shadow's own file is closed, so the caller owns only the returned descriptor.
        close()
        return fd
    }

    /** The framework's close needs libcore's descriptor internals too: the file is closed directly. */
    @Implementation
    override fun close() {
        ReflectionHelpers.getField<RandomAccessFile?>(this, "file")?.close()
        // The closed flag is set by hand because the framework's close, which would set it, is not
        // run.
        ReflectionHelpers.setField(this, "closed", true)
    }

    private object LibC {
        /**
         * JNA binds this object's external functions to the platform's C library when the object
         * is first used.
         */
        init { Native.register(Platform.C_LIBRARY_NAME) }
        @JvmStatic external fun open(path: String, flags: Int, mode: Int): Int
    }

    private companion object {
        const val O_RDONLY = 0
        const val O_WRONLY = 1
    }
}
