/*
 * Stand-in for libjnivin.so, the maker's JNI bridge behind com.peldatix.vinscan.VinScanner. nativeGetVin(path)
 * loads the VIN library at the given path (the Java default "libvin.so" is found beside this library) and scans
 * on a worker thread, calling VinScanner.onVinResultCallback(0, "") when the scan begins and (1, vin) when it
 * ends; the VIN is empty when the library can't be loaded or nativeStopScan stopped the scan. With a log path
 * set, each scan's VIN is appended to that file. Built by the pom with gcc into target/native.
 */
#include <dlfcn.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define J(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_com_peldatix_vinscan_VinScanner_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

static JavaVM *vm;
static jclass scanner;
static jobject context;
static char *logPath;
static volatile int stopScan, scanning;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static void report(JNIEnv *env, int state, const char *vin) {
    jmethodID m = (*env)->GetStaticMethodID(env, scanner, "onVinResultCallback", "(ILjava/lang/String;)V");
    if (m) (*env)->CallStaticVoidMethod(env, scanner, m, state, (*env)->NewStringUTF(env, vin));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *scan(void *lib) {
    JNIEnv *env;
    char vin[32] = "";
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    report(env, 0, "");
    int (*vinScan)(char *, int, volatile int *) = lib ? (int (*)(char *, int, volatile int *)) dlsym(lib, "VinScan") : NULL;
    if (!vinScan || vinScan(vin, sizeof vin, &stopScan) <= 0 || stopScan) vin[0] = 0;
    if (lib) dlclose(lib);
    pthread_mutex_lock(&mu);
    FILE *log = logPath ? fopen(logPath, "a") : NULL;
    if (log) {
        fprintf(log, "VIN %s\n", vin[0] ? vin : "-");
        fclose(log);
    }
    pthread_mutex_unlock(&mu);
    scanning = 0; /* the end callback may start the next scan */
    report(env, 1, vin);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* A call while a scan runs is ignored. */
J(void, nativeGetVin, jstring path) {
    pthread_mutex_lock(&mu);
    int busy = scanning;
    scanning = 1;
    pthread_mutex_unlock(&mu);
    if (busy) return;
    if (!vm) (*env)->GetJavaVM(env, &vm);
    if (!scanner) scanner = (*env)->NewGlobalRef(env, cls);
    void *lib = NULL;
    if (path) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        lib = dlopen(p, RTLD_NOW);
        if (!lib) fprintf(stderr, "jnivin: %s\n", dlerror());
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    stopScan = 0;
    pthread_t t;
    if (pthread_create(&t, NULL, scan, lib) == 0) pthread_detach(t);
    else scanning = 0;
}

J(void, nativeStopScan) { stopScan = 1; }

J(void, nativeSetLogPath, jstring path) {
    pthread_mutex_lock(&mu);
    free(logPath);
    logPath = NULL;
    if (path) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        logPath = strdup(p);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    pthread_mutex_unlock(&mu);
}

J(void, nativeSetContext, jobject ctx) {
    if (context) (*env)->DeleteGlobalRef(env, context);
    context = ctx ? (*env)->NewGlobalRef(env, ctx) : NULL;
}
