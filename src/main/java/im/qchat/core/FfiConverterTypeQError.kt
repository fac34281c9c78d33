package im.qchat.core

import java.nio.ByteBuffer

/** @suppress */
public object FfiConverterTypeQError : FfiConverterRustBuffer<QException> {
    override fun read(buf: ByteBuffer): QException {
        
            // The leading Int is a 1-based variant tag, and each number must match the one write
            // emits. For example, 12 is GroupFull, followed by its UInt cap.
            return when(buf.getInt()) {
            1 -> QException.Network(
                FfiConverterString.read(buf),
                )
            2 -> QException.Unauthorized()
            3 -> QException.RateLimited()
            4 -> QException.NotFound()
            5 -> QException.Refused(
                FfiConverterString.read(buf),
                )
            6 -> QException.IdentityChanged()
            7 -> QException.Invalid(
                FfiConverterString.read(buf),
                )
            8 -> QException.WrongKey()
            9 -> QException.NoAccount()
            10 -> QException.Internal(
                FfiConverterString.read(buf),
                )
            11 -> QException.NotAllowed()
            12 -> QException.GroupFull(
                FfiConverterUInt.read(buf),
                )
            // The payload here is a nested BackupError in that converter's own encoding.
            13 -> QException.Backup(
                FfiConverterTypeBackupError.read(buf),
                )
            // 14 is the highest tag. A 0, a negative value or anything above 14 reaches the throw
            // below, and no bytes after the tag are read.
            14 -> QException.LicenceExpired()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Must agree with write for every variant, or the size will not match the bytes written. For
     * example, Invalid takes 4 bytes plus the encoded size of its reason string.
     */
    override fun allocationSize(value: QException): ULong {
        return when(value) {
            is QException.Unauthorized -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is QException.RateLimited -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is QException.NotFound -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is QException.IdentityChanged -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is QException.WrongKey -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is QException.NoAccount -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is QException.NotAllowed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is QException.LicenceExpired -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is QException.Network -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.detail)
            )
            is QException.Refused -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.code)
            )
            is QException.Invalid -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is QException.Internal -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.detail)
            )
            is QException.GroupFull -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterUInt.allocationSize(value.cap)
            )
            is QException.Backup -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterTypeBackupError.allocationSize(value.kind)
            )
        }
    }

    override fun write(value: QException, buf: ByteBuffer) {
        // Branches here are in a different order than in read, so only the tag numbers tie the two
        // together. Unauthorized writes 2 because read maps 2 to Unauthorized. Changing a number
        // on one side only makes read produce the wrong variant.
        when(value) {
            is QException.Unauthorized -> {
                // Variants without fields write only their tag.
                buf.putInt(2)
                Unit
            }
            is QException.RateLimited -> {
                buf.putInt(3)
                Unit
            }
            is QException.NotFound -> {
                buf.putInt(4)
                Unit
            }
            is QException.IdentityChanged -> {
                buf.putInt(6)
                Unit
            }
            is QException.WrongKey -> {
                buf.putInt(8)
                Unit
            }
            is QException.NoAccount -> {
                buf.putInt(9)
                Unit
            }
            is QException.NotAllowed -> {
                buf.putInt(11)
                Unit
            }
            is QException.LicenceExpired -> {
                buf.putInt(14)
                Unit
            }
            is QException.Network -> {
                buf.putInt(1)
                FfiConverterString.write(value.detail, buf)
                Unit
            }
            is QException.Refused -> {
                buf.putInt(5)
                FfiConverterString.write(value.code, buf)
                Unit
            }
            is QException.Invalid -> {
                buf.putInt(7)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is QException.Internal -> {
                buf.putInt(10)
                FfiConverterString.write(value.detail, buf)
                Unit
            }
            is QException.GroupFull -> {
                buf.putInt(12)
                FfiConverterUInt.write(value.cap, buf)
                Unit
            }
            is QException.Backup -> {
                buf.putInt(13)
                FfiConverterTypeBackupError.write(value.kind, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
