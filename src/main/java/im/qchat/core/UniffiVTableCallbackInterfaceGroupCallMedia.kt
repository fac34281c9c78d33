/*
 * JNA structure holding five callback slots in FieldOrder: free, clone, connect, setKeys,
 * disconnect; the names in FieldOrder must match the fields, since JNA lays out memory by that
 * list.
 */
package im.qchat.core

import com.sun.jna.Structure

@Structure.FieldOrder("uniffiFree", "uniffiClone", "connect", "setKeys", "disconnect")
internal open class UniffiVTableCallbackInterfaceGroupCallMedia(
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var `uniffiClone`: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var `connect`: UniffiCallbackInterfaceGroupCallMediaMethod0? = null,
    @JvmField internal var `setKeys`: UniffiCallbackInterfaceGroupCallMediaMethod1? = null,
    @JvmField internal var `disconnect`: UniffiCallbackInterfaceGroupCallMediaMethod2? = null,
) : Structure() {
    /**
     * By-value variant that forwards all five slots to the parent constructor, for passing the
     * table as a struct instead of a pointer.
     */
    class UniffiByValue(
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
        `uniffiClone`: UniffiCallbackInterfaceClone? = null,
        `connect`: UniffiCallbackInterfaceGroupCallMediaMethod0? = null,
        `setKeys`: UniffiCallbackInterfaceGroupCallMediaMethod1? = null,
        `disconnect`: UniffiCallbackInterfaceGroupCallMediaMethod2? = null,
    ): UniffiVTableCallbackInterfaceGroupCallMedia(`uniffiFree`,`uniffiClone`,`connect`,`setKeys`,`disconnect`,), Structure.ByValue

}
