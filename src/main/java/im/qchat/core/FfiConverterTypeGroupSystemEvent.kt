/*
 * Encodes each GroupSystemEvent variant as a 4-byte tag from 1 to 13, followed by that variant's
 * fields, each handled by the matching primitive converter. read switches on the tag to rebuild
 * the variant, write emits the tag and then the fields, and allocationSize adds 4 bytes for the
 * tag to the fields' sizes. All three methods must agree on tag numbers and field order, so adding
 * or reordering a variant means changing every method together.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupSystemEvent : FfiConverterRustBuffer<GroupSystemEvent> {
    override fun read(buf: ByteBuffer): GroupSystemEvent {
        // The tag is read first; any value outside 1 to 13 reaches the else branch and throws,
        // leaving the buffer just past the bad tag.
        return when (buf.getInt()) {
            1 -> GroupSystemEvent.Created(
                FfiConverterByteArray.read(buf),
            )
            // Added and Removed share one layout, an actor followed by a sequence of accounts, and
            // differ only by tag, so the tag alone decides which variant is built.
            2 -> GroupSystemEvent.Added(
                FfiConverterByteArray.read(buf),
                FfiConverterSequenceByteArray.read(buf),
            )
            3 -> GroupSystemEvent.Removed(
                FfiConverterByteArray.read(buf),
                FfiConverterSequenceByteArray.read(buf),
            )
            // Left, DevicesChanged and Moved each carry a single byte array that write takes from
            // account, account and to rather than actor; on the wire it cannot be told apart from
            // the actor field of the other one-field variants.
            4 -> GroupSystemEvent.Left(
                FfiConverterByteArray.read(buf),
            )
            // RoleChanged reads two byte arrays and then a boolean, as actor, account and admin,
            // which is the same order its write branch uses.
            5 -> GroupSystemEvent.RoleChanged(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterBoolean.read(buf),
            )
            6 -> GroupSystemEvent.TitleChanged(
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
            )
            7 -> GroupSystemEvent.DescriptionChanged(
                FfiConverterByteArray.read(buf),
            )
            8 -> GroupSystemEvent.PhotoChanged(
                FfiConverterByteArray.read(buf),
            )
            9 -> GroupSystemEvent.SettingsChanged(
                FfiConverterByteArray.read(buf),
            )
            // TimerChanged's second field is an unsigned int of seconds, read after the actor
            // bytes.
            10 -> GroupSystemEvent.TimerChanged(
                FfiConverterByteArray.read(buf),
                FfiConverterUInt.read(buf),
            )
            11 -> GroupSystemEvent.DevicesChanged(
                FfiConverterByteArray.read(buf),
            )
            12 -> GroupSystemEvent.YouWereRemoved(
                FfiConverterByteArray.read(buf),
            )
            13 -> GroupSystemEvent.Moved(
                FfiConverterByteArray.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Every branch counts 4 bytes for the tag plus each field's own size; for example, an Added
     * event totals the actor's encoded size, plus 4, plus the encoded size of the accounts
     * sequence. Because this when is an expression with no else, the compiler rejects a new
     * variant until it has a branch here.
     */
    override fun allocationSize(value: GroupSystemEvent) = when (value) {
        is GroupSystemEvent.Created -> {
            (
                FfiConverterByteArray.allocationSize(value.`actor`)
                    + 4UL
                )
        }
        is GroupSystemEvent.Added -> {
            (
                FfiConverterByteArray.allocationSize(value.`actor`)
                    + 4UL
                    + FfiConverterSequenceByteArray.allocationSize(value.`accounts`)
                )
        }
        is GroupSystemEvent.Removed -> {
            (
                FfiConverterByteArray.allocationSize(value.`actor`)
                    + 4UL
                    + FfiConverterSequenceByteArray.allocationSize(value.`accounts`)
                )
        }
        is GroupSystemEvent.Left -> {
            (
                FfiConverterByteArray.allocationSize(value.`account`)
                    + 4UL
                )
        }
        is GroupSystemEvent.RoleChanged -> {
            (
                FfiConverterByteArray.allocationSize(value.`actor`)
                    + 4UL
                    + FfiConverterByteArray.allocationSize(value.`account`)
                    + FfiConverterBoolean.allocationSize(value.`admin`)
                )
        }
        is GroupSystemEvent.TitleChanged -> {
            (
                FfiConverterByteArray.allocationSize(value.`actor`)
                    + 4UL
                    + FfiConverterString.allocationSize(value.`title`)
                )
        }
        is GroupSystemEvent.DescriptionChanged -> {
            (
                FfiConverterByteArray.allocationSize(value.`actor`)
                    + 4UL
                )
        }
        is GroupSystemEvent.PhotoChanged -> {
            (
                FfiConverterByteArray.allocationSize(value.`actor`)
                    + 4UL
                )
        }
        is GroupSystemEvent.SettingsChanged -> {
            (
                FfiConverterByteArray.allocationSize(value.`actor`)
                    + 4UL
                )
        }
        is GroupSystemEvent.TimerChanged -> {
            (
                FfiConverterByteArray.allocationSize(value.`actor`)
                    + 4UL
                    + FfiConverterUInt.allocationSize(value.`seconds`)
                )
        }
        is GroupSystemEvent.DevicesChanged -> {
            (
                FfiConverterByteArray.allocationSize(value.`account`)
                    + 4UL
                )
        }
        is GroupSystemEvent.YouWereRemoved -> {
            (
                FfiConverterByteArray.allocationSize(value.`actor`)
                    + 4UL
                )
        }
        is GroupSystemEvent.Moved -> {
            (
                FfiConverterByteArray.allocationSize(value.`to`)
                    + 4UL
                )
        }
    }

    /**
     * Each branch writes the tag first and then the fields in read's order. A wrong tag number can
     * decode as a different variant instead of failing, because variants with identical layouts,
     * such as Added and Removed, differ only by tag.
     */
    override fun write(value: GroupSystemEvent, buf: ByteBuffer) {
        // The when is closed with an empty let so that it counts as an expression, which makes the
        // compiler require a branch for every subtype.
        when (value) {
            is GroupSystemEvent.Created -> {
                buf.putInt(1)
                FfiConverterByteArray.write(value.`actor`, buf)
                // The trailing Unit gives every branch the same result type, so the when can be
                // used as a value.
                Unit
            }
            is GroupSystemEvent.Added -> {
                buf.putInt(2)
                FfiConverterByteArray.write(value.`actor`, buf)
                FfiConverterSequenceByteArray.write(value.`accounts`, buf)
                Unit
            }
            is GroupSystemEvent.Removed -> {
                buf.putInt(3)
                FfiConverterByteArray.write(value.`actor`, buf)
                FfiConverterSequenceByteArray.write(value.`accounts`, buf)
                Unit
            }
            is GroupSystemEvent.Left -> {
                buf.putInt(4)
                FfiConverterByteArray.write(value.`account`, buf)
                Unit
            }
            is GroupSystemEvent.RoleChanged -> {
                buf.putInt(5)
                FfiConverterByteArray.write(value.`actor`, buf)
                FfiConverterByteArray.write(value.`account`, buf)
                // The admin boolean goes last, after both byte arrays, as read expects.
                FfiConverterBoolean.write(value.`admin`, buf)
                Unit
            }
            is GroupSystemEvent.TitleChanged -> {
                buf.putInt(6)
                FfiConverterByteArray.write(value.`actor`, buf)
                FfiConverterString.write(value.`title`, buf)
                Unit
            }
            is GroupSystemEvent.DescriptionChanged -> {
                buf.putInt(7)
                FfiConverterByteArray.write(value.`actor`, buf)
                Unit
            }
            is GroupSystemEvent.PhotoChanged -> {
                buf.putInt(8)
                FfiConverterByteArray.write(value.`actor`, buf)
                Unit
            }
            is GroupSystemEvent.SettingsChanged -> {
                buf.putInt(9)
                FfiConverterByteArray.write(value.`actor`, buf)
                Unit
            }
            is GroupSystemEvent.TimerChanged -> {
                buf.putInt(10)
                FfiConverterByteArray.write(value.`actor`, buf)
                FfiConverterUInt.write(value.`seconds`, buf)
                Unit
            }
            is GroupSystemEvent.DevicesChanged -> {
                buf.putInt(11)
                FfiConverterByteArray.write(value.`account`, buf)
                Unit
            }
            is GroupSystemEvent.YouWereRemoved -> {
                buf.putInt(12)
                FfiConverterByteArray.write(value.`actor`, buf)
                Unit
            }
            is GroupSystemEvent.Moved -> {
                buf.putInt(13)
                FfiConverterByteArray.write(value.`to`, buf)
                Unit
            }
        }.let { }
    }
}
