/* Stand-in for the native core library "qchat": C ABI layer. Every exported symbol has the exact C signature the bindings expect;
 * all behaviour lives on the JVM side (see StandIn.call). */
#ifndef QCHAT_SHIM_H
#define QCHAT_SHIM_H
#include <stdint.h>
#include <string.h>
#define EXPORT __attribute__((visibility("default")))
typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef union { RustBuffer rb; int64_t i; float f; double d; } ShimRet;
/* Calls the JVM stand-in: args = one 8-byte slot per parameter (scalars widened, structs by address);
 * status_slot = index of the RustCallStatus* argument, or -1.
 * Returns nonzero if a Java exception escaped (it is printed and cleared). */
int shim_dispatch(const char *name, uint64_t *args, ShimRet *ret, int status_slot);
RustBuffer shim_rustbuffer_alloc(int64_t size, RustCallStatus *st);
RustBuffer shim_rustbuffer_from_bytes(ForeignBytes b, RustCallStatus *st);
void shim_rustbuffer_free(RustBuffer b, RustCallStatus *st);
RustBuffer shim_rustbuffer_reserve(RustBuffer b, int64_t additional, RustCallStatus *st);
#endif
