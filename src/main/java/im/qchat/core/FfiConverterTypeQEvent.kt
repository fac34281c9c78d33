/*
 * Converts QEvent values to and from a ByteBuffer. Each value is a 4-byte integer tag naming the
 * variant, followed by that variant's fields, and each field is encoded by its own converter
 * object. read switches on the tag to rebuild a variant, and write emits the tag and then the
 * fields. allocationSize returns the byte count that write will produce, so a caller can size the
 * buffer before writing. The three members must agree on the tag number, field order and field
 * converter for every variant, because any mismatch shifts every later read from the same buffer.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * Singleton implementing the FfiConverterRustBuffer contract for QEvent. It holds no fields of its
 * own, so all its state lives in the buffer that each call is given.
 */
object FfiConverterTypeQEvent : FfiConverterRustBuffer<QEvent> {
    /**
     * getInt advances buf's position by four bytes. The field converters are then called one after
     * another on the same buffer, so each one picks up where the previous one stopped.
     */
    override fun read(buf: ByteBuffer): QEvent {
        // Tags run from 1 to 32 and there is no zero. For example, a next int of 6 yields Typing
        // after reading a byte array and then a boolean, while a next int of 0 or 33 falls to the
        // else branch and throws RuntimeException.
        return when(buf.getInt()) {
            1 -> QEvent.Online
            2 -> QEvent.Offline
            // Kotlin evaluates constructor arguments left to right, so these reads consume the
            // buffer in exactly the order listed and map positionally onto NewMessage's
            // parameters. Reordering them would misread the bytes or assign them to the wrong
            // fields.
            3 -> QEvent.NewMessage(
                FfiConverterByteArray.read(buf),
                FfiConverterLong.read(buf),
                FfiConverterBoolean.read(buf),
                )
            4 -> QEvent.MessageUpdated(
                FfiConverterByteArray.read(buf),
                FfiConverterLong.read(buf),
                )
            5 -> QEvent.MessageExpired(
                FfiConverterByteArray.read(buf),
                FfiConverterLong.read(buf),
                )
            6 -> QEvent.Typing(
                FfiConverterByteArray.read(buf),
                FfiConverterBoolean.read(buf),
                )
            7 -> QEvent.IdentityChanged(
                FfiConverterByteArray.read(buf),
                )
            8 -> QEvent.ProfileUpdated(
                FfiConverterByteArray.read(buf),
                )
            // Call has two byte-array fields around an unsigned short. Both arrays go through the
            // same converter, so only their position separates the first array from the second.
            9 -> QEvent.Call(
                FfiConverterByteArray.read(buf),
                FfiConverterUShort.read(buf),
                FfiConverterByteArray.read(buf),
                )
            10 -> QEvent.SignedOut
            11 -> QEvent.Replaced
            12 -> QEvent.KeyTransparency
            13 -> QEvent.GroupJoined(
                FfiConverterByteArray.read(buf),
                )
            14 -> QEvent.GroupUpdated(
                FfiConverterByteArray.read(buf),
                )
            15 -> QEvent.GroupMessage(
                FfiConverterByteArray.read(buf),
                FfiConverterLong.read(buf),
                FfiConverterBoolean.read(buf),
                )
            16 -> QEvent.GroupMessageUpdated(
                FfiConverterByteArray.read(buf),
                FfiConverterLong.read(buf),
                )
            17 -> QEvent.GroupMessageExpired(
                FfiConverterByteArray.read(buf),
                FfiConverterLong.read(buf),
                )
            18 -> QEvent.GroupRemoved(
                FfiConverterByteArray.read(buf),
                )
            19 -> QEvent.GroupTyping(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterBoolean.read(buf),
                )
            20 -> QEvent.GroupMoved(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                )
            21 -> QEvent.GroupJoinRequests(
                FfiConverterByteArray.read(buf),
                FfiConverterUInt.read(buf),
                )
            // The status is decoded by the JoinRequestStatus converter. That converter reads its
            // own layout from this same buffer before the next argument is evaluated.
            22 -> QEvent.GroupLinkAnswer(
                FfiConverterByteArray.read(buf),
                FfiConverterTypeJoinRequestStatus.read(buf),
                )
            23 -> QEvent.SettingsChanged
            24 -> QEvent.DevicesChanged
            25 -> QEvent.HistoryRequested(
                FfiConverterUShort.read(buf),
                )
            // done and total are both ULong and are passed positionally, so swapping their reads
            // would silently swap the two counts without any error.
            26 -> QEvent.HistoryProgress(
                FfiConverterBoolean.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterULong.read(buf),
                )
            // The last field of HistoryFinished is read with the optional-string converter. write
            // and allocationSize use that same converter, so all three agree on how an absent
            // value is laid out.
            27 -> QEvent.HistoryFinished(
                FfiConverterBoolean.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            // GroupCall wraps a whole nested event, so its byte layout and length depend entirely
            // on FfiConverterTypeGroupCallEvent.
            28 -> QEvent.GroupCall(
                FfiConverterTypeGroupCallEvent.read(buf),
                )
            29 -> QEvent.TiersChanged
            30 -> QEvent.LicenceChanged
            31 -> QEvent.PrivateNoteRead(
                FfiConverterString.read(buf),
                )
            // Reacted mixes required and optional byte arrays. Its second field goes through the
            // optional converter, while the first and fourth fields use the plain byte-array
            // converter.
            32 -> QEvent.Reacted(
                FfiConverterByteArray.read(buf),
                FfiConverterOptionalByteArray.read(buf),
                FfiConverterLong.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Returns the exact byte count that write will emit: 4 for the tag plus each field's own
     * allocation size, summed as ULong. Tag-only variants such as Online, SignedOut or
     * LicenceChanged cost just those 4 bytes. This is a when expression with no else branch, so
     * the compiler requires a branch for every QEvent subtype, and adding a variant without sizing
     * it here fails to build.
     */
    override fun allocationSize(value: QEvent) = when(value) {
        is QEvent.Online -> 4UL
        is QEvent.Offline -> 4UL
        is QEvent.NewMessage -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.peer)
            + FfiConverterLong.allocationSize(value.id)
            + FfiConverterBoolean.allocationSize(value.request)
            )
        }
        is QEvent.MessageUpdated -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.peer)
            + FfiConverterLong.allocationSize(value.id)
            )
        }
        is QEvent.MessageExpired -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.peer)
            + FfiConverterLong.allocationSize(value.id)
            )
        }
        is QEvent.Typing -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.peer)
            + FfiConverterBoolean.allocationSize(value.started)
            )
        }
        is QEvent.IdentityChanged -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.peer)
            )
        }
        is QEvent.ProfileUpdated -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.peer)
            )
        }
        is QEvent.Call -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.peer)
            + FfiConverterUShort.allocationSize(value.deviceNo)
            + FfiConverterByteArray.allocationSize(value.message)
            )
        }
        is QEvent.SignedOut -> 4UL
        is QEvent.Replaced -> 4UL
        is QEvent.KeyTransparency -> 4UL
        is QEvent.GroupJoined -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.groupId)
            )
        }
        is QEvent.GroupUpdated -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.groupId)
            )
        }
        is QEvent.GroupMessage -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.groupId)
            + FfiConverterLong.allocationSize(value.id)
            + FfiConverterBoolean.allocationSize(value.request)
            )
        }
        is QEvent.GroupMessageUpdated -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.groupId)
            + FfiConverterLong.allocationSize(value.id)
            )
        }
        is QEvent.GroupMessageExpired -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.groupId)
            + FfiConverterLong.allocationSize(value.id)
            )
        }
        is QEvent.GroupRemoved -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.groupId)
            )
        }
        is QEvent.GroupTyping -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.groupId)
            + FfiConverterByteArray.allocationSize(value.account)
            + FfiConverterBoolean.allocationSize(value.started)
            )
        }
        is QEvent.GroupMoved -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.groupId)
            + FfiConverterByteArray.allocationSize(value.to)
            )
        }
        is QEvent.GroupJoinRequests -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.groupId)
            + FfiConverterUInt.allocationSize(value.count)
            )
        }
        is QEvent.GroupLinkAnswer -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.linkId)
            + FfiConverterTypeJoinRequestStatus.allocationSize(value.status)
            )
        }
        is QEvent.SettingsChanged -> 4UL
        is QEvent.DevicesChanged -> 4UL
        is QEvent.HistoryRequested -> {
            (
            4UL
            + FfiConverterUShort.allocationSize(value.deviceNo)
            )
        }
        is QEvent.HistoryProgress -> {
            (
            4UL
            + FfiConverterBoolean.allocationSize(value.outgoing)
            + FfiConverterULong.allocationSize(value.done)
            + FfiConverterULong.allocationSize(value.total)
            )
        }
        is QEvent.HistoryFinished -> {
            (
            4UL
            + FfiConverterBoolean.allocationSize(value.outgoing)
            + FfiConverterULong.allocationSize(value.messages)
            + FfiConverterOptionalString.allocationSize(value.error)
            )
        }
        is QEvent.GroupCall -> {
            (
            4UL
            + FfiConverterTypeGroupCallEvent.allocationSize(value.event)
            )
        }
        is QEvent.TiersChanged -> 4UL
        is QEvent.LicenceChanged -> 4UL
        is QEvent.PrivateNoteRead -> {
            (
            4UL
            + FfiConverterString.allocationSize(value.id)
            )
        }
        is QEvent.Reacted -> {
            (
            4UL
            + FfiConverterByteArray.allocationSize(value.peer)
            + FfiConverterOptionalByteArray.allocationSize(value.groupId)
            + FfiConverterLong.allocationSize(value.id)
            + FfiConverterByteArray.allocationSize(value.reactor)
            + FfiConverterString.allocationSize(value.emoji)
            )
        }
    }

    /**
     * Writes the tag with putInt, whose four bytes match the 4UL counted in allocationSize, and
     * then each field in the order that read expects. buf needs at least allocationSize(value)
     * bytes remaining; otherwise ByteBuffer's relative put throws BufferOverflowException partway
     * through the event.
     */
    override fun write(value: QEvent, buf: ByteBuffer) {
        // Each tag written here must equal the one read maps back to the same variant. For
        // example, Typing is written as 6 followed by peer and started, which is exactly what
        // read's branch for 6 consumes.
        when(value) {
            is QEvent.Online -> {
                buf.putInt(1)
                // putInt returns the buffer, so this Unit makes the branch end in Unit rather than
                // the ByteBuffer.
                Unit
            }
            is QEvent.Offline -> {
                buf.putInt(2)
                Unit
            }
            is QEvent.NewMessage -> {
                // Each message-style variant writes its identifier array first, then the id
                // through the Long converter, then the boolean flag, mirroring the argument order
                // in read.
                buf.putInt(3)
                FfiConverterByteArray.write(value.peer, buf)
                FfiConverterLong.write(value.id, buf)
                FfiConverterBoolean.write(value.request, buf)
            }
            is QEvent.MessageUpdated -> {
                buf.putInt(4)
                FfiConverterByteArray.write(value.peer, buf)
                FfiConverterLong.write(value.id, buf)
            }
            is QEvent.MessageExpired -> {
                buf.putInt(5)
                FfiConverterByteArray.write(value.peer, buf)
                FfiConverterLong.write(value.id, buf)
            }
            is QEvent.Typing -> {
                buf.putInt(6)
                FfiConverterByteArray.write(value.peer, buf)
                FfiConverterBoolean.write(value.started, buf)
            }
            is QEvent.IdentityChanged -> {
                buf.putInt(7)
                FfiConverterByteArray.write(value.peer, buf)
            }
            is QEvent.ProfileUpdated -> {
                buf.putInt(8)
                FfiConverterByteArray.write(value.peer, buf)
            }
            is QEvent.Call -> {
                // deviceNo goes through the UShort converter, the same one HistoryRequested uses.
                // It sits between the two byte arrays, in the order read expects.
                buf.putInt(9)
                FfiConverterByteArray.write(value.peer, buf)
                FfiConverterUShort.write(value.deviceNo, buf)
                FfiConverterByteArray.write(value.message, buf)
            }
            is QEvent.SignedOut -> {
                buf.putInt(10)
                Unit
            }
            is QEvent.Replaced -> {
                buf.putInt(11)
                Unit
            }
            is QEvent.KeyTransparency -> {
                buf.putInt(12)
                Unit
            }
            is QEvent.GroupJoined -> {
                // The group variants lead with groupId as a required byte array. Only Reacted
                // carries a groupId that may be absent.
                buf.putInt(13)
                FfiConverterByteArray.write(value.groupId, buf)
            }
            is QEvent.GroupUpdated -> {
                buf.putInt(14)
                FfiConverterByteArray.write(value.groupId, buf)
            }
            is QEvent.GroupMessage -> {
                buf.putInt(15)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterLong.write(value.id, buf)
                FfiConverterBoolean.write(value.request, buf)
            }
            is QEvent.GroupMessageUpdated -> {
                buf.putInt(16)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterLong.write(value.id, buf)
            }
            is QEvent.GroupMessageExpired -> {
                buf.putInt(17)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterLong.write(value.id, buf)
            }
            is QEvent.GroupRemoved -> {
                buf.putInt(18)
                FfiConverterByteArray.write(value.groupId, buf)
            }
            is QEvent.GroupTyping -> {
                buf.putInt(19)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterByteArray.write(value.account, buf)
                FfiConverterBoolean.write(value.started, buf)
            }
            is QEvent.GroupMoved -> {
                buf.putInt(20)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterByteArray.write(value.to, buf)
            }
            is QEvent.GroupJoinRequests -> {
                // count goes through the UInt converter, matching read's branch for tag 21.
                buf.putInt(21)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterUInt.write(value.count, buf)
            }
            is QEvent.GroupLinkAnswer -> {
                buf.putInt(22)
                FfiConverterByteArray.write(value.linkId, buf)
                // The status uses the JoinRequestStatus converter, and its bytes follow linkId
                // directly in the buffer.
                FfiConverterTypeJoinRequestStatus.write(value.status, buf)
            }
            is QEvent.SettingsChanged -> {
                buf.putInt(23)
                Unit
            }
            is QEvent.DevicesChanged -> {
                buf.putInt(24)
                Unit
            }
            is QEvent.HistoryRequested -> {
                buf.putInt(25)
                // HistoryRequested's only field is a UShort device number, so its size is the
                // 4-byte tag plus that converter's size.
                FfiConverterUShort.write(value.deviceNo, buf)
            }
            is QEvent.HistoryProgress -> {
                buf.putInt(26)
                FfiConverterBoolean.write(value.outgoing, buf)
                // done must come before total here, just as in read and in allocationSize's sum.
                FfiConverterULong.write(value.done, buf)
                FfiConverterULong.write(value.total, buf)
            }
            is QEvent.HistoryFinished -> {
                buf.putInt(27)
                FfiConverterBoolean.write(value.outgoing, buf)
                FfiConverterULong.write(value.messages, buf)
                // error is written through the optional-string converter, the same one used by
                // read and allocationSize, so the encoded length stays consistent.
                FfiConverterOptionalString.write(value.error, buf)
            }
            is QEvent.GroupCall -> {
                buf.putInt(28)
                // The nested event writes its own tag and fields after this outer tag of 28. read
                // therefore hands the following bytes straight to the same nested converter.
                FfiConverterTypeGroupCallEvent.write(value.event, buf)
            }
            is QEvent.TiersChanged -> {
                buf.putInt(29)
                Unit
            }
            is QEvent.LicenceChanged -> {
                buf.putInt(30)
                Unit
            }
            is QEvent.PrivateNoteRead -> {
                buf.putInt(31)
                // PrivateNoteRead's id is a String, unlike the Long ids of the message variants,
                // so it uses the String converter.
                FfiConverterString.write(value.id, buf)
            }
            is QEvent.Reacted -> {
                // Reacted has the most fields of any variant, and its five writes must keep the
                // exact order read uses: peer, groupId, id, reactor, emoji.
                buf.putInt(32)
                FfiConverterByteArray.write(value.peer, buf)
                // groupId is nullable here, so it uses the optional byte-array converter. This
                // matches read and the corresponding term in allocationSize.
                FfiConverterOptionalByteArray.write(value.groupId, buf)
                FfiConverterLong.write(value.id, buf)
                FfiConverterByteArray.write(value.reactor, buf)
                FfiConverterString.write(value.emoji, buf)
            }
        }
    }
}
