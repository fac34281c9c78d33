/*
 * JNA structure holding the backup listener's three callback slots, laid out as free, clone,
 * onProgress per FieldOrder; unset slots are null.
 */
package im.qchat.core

import com.sun.jna.Structure

@Structure.FieldOrder("uniffiFree", "uniffiClone", "onProgress")
internal open class UniffiVTableCallbackInterfaceBackupListener(
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var `uniffiClone`: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var `onProgress`: UniffiCallbackInterfaceBackupListenerMethod0? = null,
) : Structure() {
    /**
     * By-value variant, for passing the table as a struct instead of a pointer.
     */
    class UniffiByValue(
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
        `uniffiClone`: UniffiCallbackInterfaceClone? = null,
        `onProgress`: UniffiCallbackInterfaceBackupListenerMethod0? = null,
    ): UniffiVTableCallbackInterfaceBackupListener(`uniffiFree`,`uniffiClone`,`onProgress`,), Structure.ByValue

}
