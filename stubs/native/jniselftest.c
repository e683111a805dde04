/*
 * Stand-in for libjniselftest.so, the maker's JNI bridge behind com.peldatix.selftest.SelfTester. As the real
 * bridge does, nativeLoadLibrary(path) loads the self-test library at the given path (the Java default
 * "libselftest.so" is found beside this library) and nativeSelfTest runs one item through its SelfTest entry.
 * Built by the pom with gcc into target/native (on java.library.path for tests).
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>

#define J(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_com_peldatix_selftest_SelfTester_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

static void *lib;
static int (*selfTest)(int item, int timeoutMs);
static jobject context;
static int timeoutMs = 3000;

J(void, nativeFreeLibrary) {
    if (lib) dlclose(lib);
    lib = NULL;
    selfTest = NULL;
}

J(jboolean, nativeLoadLibrary, jstring path) {
    Java_com_peldatix_selftest_SelfTester_nativeFreeLibrary(env, cls);
    if (!path) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    lib = dlopen(p, RTLD_NOW);
    if (!lib) fprintf(stderr, "jniselftest: %s\n", dlerror());
    (*env)->ReleaseStringUTFChars(env, path, p);
    selfTest = lib ? (int (*)(int, int)) dlsym(lib, "SelfTest") : NULL;
    return selfTest ? JNI_TRUE : JNI_FALSE;
}

/* false for every item while no self-test library is loaded */
J(jboolean, nativeSelfTest, jint item) { return selfTest && selfTest(item, timeoutMs) ? JNI_TRUE : JNI_FALSE; }

J(void, nativeSetContext, jobject ctx) {
    if (context) (*env)->DeleteGlobalRef(env, context);
    context = ctx ? (*env)->NewGlobalRef(env, ctx) : NULL;
}

J(jboolean, nativeSetDelayTimeout, jint ms) {
    if (ms <= 0) return JNI_FALSE;
    timeoutMs = ms;
    return JNI_TRUE;
}
