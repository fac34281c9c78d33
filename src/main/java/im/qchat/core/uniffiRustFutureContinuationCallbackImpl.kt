package im.qchat.core

import kotlin.coroutines.resume

// Resume the coroutine parked under the handle passed to the poll function
internal object uniffiRustFutureContinuationCallbackImpl: UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}
