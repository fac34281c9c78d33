/* Stand-in for the native core library "qchat": the C runtime of its ABI layer (JNI dispatch to the
 * Kotlin stand-in in stubs/core/kotlin, RustBuffer allocation). Built by stubs/core/build.sh. */
#include "qchat_shim.h"
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>

#ifndef STANDIN_CLASS
#define STANDIN_CLASS "im/qchat/standin/StandIn"
#endif

static JavaVM *shim_vm;

static JNIEnv *shim_env(void) {
    if (!shim_vm) {
        typedef jint (*get_vms_t)(JavaVM **, jsize, jsize *);
        get_vms_t f = (get_vms_t)dlsym(RTLD_DEFAULT, "JNI_GetCreatedJavaVMs");
        if (!f) { void *h = dlopen("libjvm.so", RTLD_NOW | RTLD_NOLOAD); if (h) f = (get_vms_t)dlsym(h, "JNI_GetCreatedJavaVMs"); }
        jsize n = 0;
        if (!f || f(&shim_vm, 1, &n) != JNI_OK || n < 1) { fprintf(stderr, "qchat stand-in: no JVM in this process\n"); abort(); }
    }
    JNIEnv *env = NULL;
    if ((*shim_vm)->GetEnv(shim_vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
        (*shim_vm)->AttachCurrentThreadAsDaemon(shim_vm, (void **)&env, NULL);
    return env;
}

int shim_dispatch(const char *name, uint64_t *args, ShimRet *ret, int status_slot) {
    JNIEnv *env = shim_env();
    /* FindClass resolves through the class loader of the native method being executed, i.e. the
     * loader that loaded the bindings' UniffiLib: under Robolectric that is the sandbox loader,
     * so each sandbox reaches its own copy of the stand-in. Nothing is cached across loaders. */
    jclass cls = (*env)->FindClass(env, STANDIN_CLASS);
    if (!cls) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); return 1; }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "call", "(Ljava/lang/String;JJI)V");
    if (!mid) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); (*env)->DeleteLocalRef(env, cls); return 1; }
    jstring jn = (*env)->NewStringUTF(env, name);
    (*env)->CallStaticVoidMethod(env, cls, mid, jn, (jlong)(intptr_t)args, (jlong)(intptr_t)ret, (jint)status_slot);
    int failed = 0;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); failed = 1; }
    (*env)->DeleteLocalRef(env, jn);
    (*env)->DeleteLocalRef(env, cls);
    return failed;
}

/* RustBuffers are plain malloc memory owned by whoever holds them; the JVM side frees through
 * ffi_*_rustbuffer_free like the bindings do. */
RustBuffer shim_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    RustBuffer b = {0, 0, NULL};
    if (size < 0) { st->code = 2; return b; }
    b.data = calloc(size > 0 ? (size_t)size : 1, 1);
    if (!b.data) { st->code = 2; return b; }
    b.capacity = (uint64_t)size; b.len = (uint64_t)size;   /* like the real scaffolding: len = size */
    return b;
}
RustBuffer shim_rustbuffer_from_bytes(ForeignBytes fb, RustCallStatus *st) {
    RustBuffer b = shim_rustbuffer_alloc(fb.len, st);
    if (b.data && fb.len > 0) memcpy(b.data, fb.data, (size_t)fb.len);
    return b;
}
void shim_rustbuffer_free(RustBuffer b, RustCallStatus *st) { (void)st; free(b.data); }
RustBuffer shim_rustbuffer_reserve(RustBuffer b, int64_t additional, RustCallStatus *st) {
    if (additional < 0) { st->code = 2; return b; }
    uint64_t need = b.len + (uint64_t)additional;
    if (need > b.capacity) {
        uint8_t *d = realloc(b.data, need > 0 ? need : 1);
        if (!d) { st->code = 2; return b; }
        b.data = d; b.capacity = need;
    }
    return b;
}
