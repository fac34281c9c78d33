/*
 * Bundles a file with its content type and file name as one value.
 */
package im.qchat.app.ui.components

import java.io.File

data class PreparedImage(
    val file: File,
    val contentType: String,
    val fileName: String,
)
