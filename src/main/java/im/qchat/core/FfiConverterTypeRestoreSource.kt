/*
 * Maps the RestoreSource variants to a tagged encoding: a 4-byte Int tag (1 Server, 2 Folder, 3
 * File) followed by the variant's path string when it has one. read dispatches on the tag,
 * allocationSize adds the tag's 4 bytes to the path size, and write mirrors read.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeRestoreSource : FfiConverterRustBuffer<RestoreSource> {
    override fun read(buf: ByteBuffer): RestoreSource {
        // Any tag outside 1 to 3, including 0, makes read throw rather than guess a variant.
        return when(buf.getInt()) {
            1 -> RestoreSource.Server
            2 -> RestoreSource.Folder(
                FfiConverterString.read(buf),
                )
            3 -> RestoreSource.File(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: RestoreSource) = when(value) {
        is RestoreSource.Server -> 4uL
        is RestoreSource.Folder -> (
            4uL + FfiConverterString.allocationSize(value.path)
        )
        is RestoreSource.File -> (
            4uL + FfiConverterString.allocationSize(value.path)
        )
    }

    override fun write(value: RestoreSource, buf: ByteBuffer) {
        when(value) {
            is RestoreSource.Server -> {
                buf.putInt(1)
                Unit
            }
            is RestoreSource.Folder -> {
                buf.putInt(2)
                FfiConverterString.write(value.path, buf)
                Unit
            }
            is RestoreSource.File -> {
                buf.putInt(3)
                FfiConverterString.write(value.path, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
