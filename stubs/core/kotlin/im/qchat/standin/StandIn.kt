// Stand-in for the native core library "qchat": the JVM side of its C layer (stubs/core/native). Every
// exported symbol arrives in StandIn.call as (symbol, argument slots, return slot) and goes to a handler.
package im.qchat.standin

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Pointer
import im.qchat.core.*
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** One call's argument slots (8 bytes each) and return slot, as laid out by the C layer. */
internal class Frame(private val args: Pointer, val ret: Pointer) {
    fun long(i: Int) = args.getLong(8L * i)
    fun int(i: Int) = args.getLong(8L * i).toInt()
    fun bool(i: Int) = args.getLong(8L * i).toByte().toInt() != 0
    fun ptr(i: Int): Pointer = Pointer(args.getLong(8L * i))
    /** A RustBuffer passed by value; it now belongs to the stand-in (lifting frees it). */
    fun rb(i: Int): RustBuffer.ByValue = readRb(ptr(i), 0)
    fun str(i: Int) = FfiConverterString.lift(rb(i))
    fun optStr(i: Int) = FfiConverterOptionalString.lift(rb(i))
    fun bytes(i: Int) = FfiConverterByteArray.lift(rb(i))
    fun <T> lift(i: Int, conv: FfiConverterRustBuffer<T>): T = conv.lift(rb(i))
    fun write(v: Any?) = writeRet(ret, v)
}

internal fun readRb(p: Pointer, off: Long) = RustBuffer.ByValue().also {
    it.capacity = p.getLong(off); it.len = p.getLong(off + 8); it.data = p.getPointer(off + 16)
}

/** Writes a lowered value into a return slot: RustBuffer, an integer of any width, or nothing. */
internal fun writeRet(ret: Pointer, v: Any?) {
    when (v) {
        is RustBuffer -> { ret.setLong(0, v.capacity); ret.setLong(8, v.len); ret.setPointer(16, v.data) }
        is Long -> ret.setLong(0, v)
        is Int -> ret.setLong(0, v.toLong())
        is Short -> ret.setLong(0, v.toLong())
        is Byte -> ret.setLong(0, v.toLong())
        is Boolean -> ret.setLong(0, if (v) 1 else 0)
        is Float -> ret.setFloat(0, v)
        is Double -> ret.setDouble(0, v)
        else -> {}
    }
}

/** Writes a RustCallStatus (code:i8 @0, error_buf:RustBuffer @8). */
internal fun writeStatus(st: Pointer, code: Byte, buf: RustBuffer.ByValue) {
    st.setByte(0, code); st.setLong(8, buf.capacity); st.setLong(16, buf.len); st.setPointer(24, buf.data)
}

internal fun writeFailure(st: Pointer, e: Throwable) {
    if (e is QException) writeStatus(st, UNIFFI_CALL_ERROR, FfiConverterTypeQError.lower(e))
    else writeStatus(st, UNIFFI_CALL_UNEXPECTED_ERROR, FfiConverterString.lower(e.toString()))
}

/** Native-side objects by even handle, reference counted like Arc: clone +1, free -1; every method call
 *  consumes the clone it was handed. */
internal class Objects {
    private class Entry(val obj: Any, val refs: AtomicInteger = AtomicInteger(1))
    private val map = ConcurrentHashMap<Long, Entry>()
    private val next = AtomicLong(2)
    fun add(o: Any): Long { val h = next.getAndAdd(2); map[h] = Entry(o); return h }
    fun get(h: Long): Any = (map[h] ?: throw IllegalStateException("stand-in: bad handle $h")).obj
    fun clone(h: Long): Long { (map[h] ?: throw IllegalStateException("stand-in: bad handle $h")).refs.incrementAndGet(); return h }
    fun release(h: Long) {
        val e = map[h] ?: throw IllegalStateException("stand-in: bad handle $h")
        if (e.refs.decrementAndGet() == 0) { map.remove(h); (e.obj as? AutoCloseable)?.close() }
    }
}

/** A rust-future stand-in: completed once with a lowered value or a failure; polls park the bindings'
 *  continuation callback until then. */
internal class StandInFuture {
    private var done = false
    private var cb: Pointer? = null
    private var cbData = 0L
    var value: Any? = null
    var failure: Throwable? = null
    fun complete(v: Any?, err: Throwable?) {
        val fire: Pointer?; val data: Long
        synchronized(this) {
            if (done) return
            value = v; failure = err; done = true; fire = cb; data = cbData; cb = null
        }
        if (fire != null) wake(fire, data)
    }
    fun poll(callback: Pointer, data: Long) {
        val ready = synchronized(this) { if (!done) { cb = callback; cbData = data }; done }
        if (ready) wake(callback, data)
    }
    private fun wake(cb: Pointer, data: Long) {
        Function.getFunction(cb).invoke(Void::class.java, arrayOf<Any>(data, UNIFFI_RUST_FUTURE_POLL_READY))
    }
}

object StandIn {
    internal val objects = Objects()
    private val futures = ConcurrentHashMap<Long, StandInFuture>()
    private val nextFuture = AtomicLong(2)
    private val vtables = ConcurrentHashMap<String, Pointer>()

    internal fun future(f: StandInFuture): Long { val h = nextFuture.getAndAdd(2); futures[h] = f; return h }

    /** Calls a callback-interface method through the vtable the bindings registered (free, clone, methods). */
    internal fun callVtable(iface: String, index: Int, handle: Long, vararg args: Any) {
        val vt = vtables[iface] ?: throw IllegalStateException("no vtable for $iface")
        val status = Memory(32).also { it.clear() }
        val outReturn = Memory(8).also { it.clear() }
        Function.getFunction(vt.getPointer(8L * index)).invoke(Void::class.java, arrayOf(handle, *args, outReturn, status))
        if (status.getByte(0) != UNIFFI_CALL_SUCCESS) {
            val eb = readRb(status, 8)
            System.err.println("qchat stand-in: $iface callback failed: " + (if (eb.len > 0) FfiConverterString.lift(eb) else "?"))
        }
    }

    internal fun freeForeign(iface: String, handle: Long) {
        vtables[iface]?.let { Function.getFunction(it.getPointer(8L * IDX_CALLBACK_FREE)).invoke(Void::class.java, arrayOf<Any>(handle)) }
    }

    /** Entry point from the C layer. statusSlot is the index of the RustCallStatus* argument, or -1. Nothing escapes. */
    @JvmStatic fun call(name: String, args: Long, ret: Long, statusSlot: Int) {
        val f = Frame(Pointer(args), Pointer(ret))
        try {
            if (name.startsWith(FUTURE)) return futureOp(name.removePrefix(FUTURE), f)
            if (name.startsWith("uniffi_qchat_fn_init_callback_vtable_")) {
                // Runs inside UniffiLib.<clinit>: only record the pointer, touch nothing of the bindings.
                vtables[name.removePrefix("uniffi_qchat_fn_init_callback_vtable_")] = f.ptr(0)
                return
            }
            val h = Handlers.table[name] ?: run {
                // A method with no handler still consumes the handle clone it was given, then panics with its name.
                if (name.startsWith("uniffi_qchat_fn_method_")) objects.release(f.long(0))
                throw UnsupportedOperationException("qchat stand-in does not implement $name")
            }
            if (statusSlot >= 0) {
                try { f.write(h(f)) } catch (e: Throwable) { writeFailure(f.ptr(statusSlot), e) }
            } else if (name.startsWith("uniffi_qchat_fn_method_")) {
                // async method: the return slot takes a future handle, completed now with the result or failure
                // (a handler may hand back a future that completes later)
                val fut = try {
                    val v = h(f)
                    v as? StandInFuture ?: StandInFuture().also { it.complete(v, null) }
                } catch (e: Throwable) { StandInFuture().also { it.complete(null, e) } }
                f.write(future(fut))
            } else f.write(h(f))
        } catch (e: Throwable) {
            if (statusSlot >= 0) {
                try { writeFailure(f.ptr(statusSlot), e) } catch (_: Throwable) {}
            } else if (name.startsWith("uniffi_qchat_fn_method_")) {
                f.write(future(StandInFuture().also { it.complete(null, e) }))
            } else System.err.println("qchat stand-in: $name failed: $e")
        }
    }

    private const val FUTURE = "ffi_qchat_rust_future_"

    private fun futureOp(op: String, f: Frame) {
        val h = f.long(0)
        when (op.substringBefore('_')) {
            "poll" -> futures.getValue(h).poll(f.ptr(1), f.long(2))
            "complete" -> {
                val fu = futures.getValue(h)
                val err = fu.failure
                if (err != null) writeFailure(f.ptr(1), err) else f.write(fu.value)
            }
            "free" -> futures.remove(h)
            "cancel" -> futures[h]?.complete(null, IllegalStateException("cancelled"))
        }
    }
}
