/*
 * Stand-in for libvin.so, the maker's library that reads the VIN from the vehicle, loaded by libjnivin.so.
 * The simulated vehicle answers with the VIN of Java system property draronex.vci.vin, by default a fixed
 * 17-character VIN whose check digit (9th character) is valid; a scan stopped before the answer yields no VIN.
 * The property is read through the JVM that loaded libjnivin.so (its scan thread is attached).
 */
#define _GNU_SOURCE /* RTLD_DEFAULT */
#include <dlfcn.h>
#include <jni.h>
#include <string.h>

#define VEHICLE_VIN "1M8GDM9AXKP042788"

/* System.getProperty("draronex.vci.vin", VEHICLE_VIN) into vin (size bytes); 0 when it doesn't fit */
typedef jint (*createdVMs_t)(JavaVM **, jsize, jsize *);

static int vehicleVin(char *vin, int size) {
    createdVMs_t vms = (createdVMs_t) dlsym(RTLD_DEFAULT, "JNI_GetCreatedJavaVMs");
    JavaVM *vm;
    JNIEnv *env;
    jsize n = 0;
    const char *v = VEHICLE_VIN;
    jstring s = NULL;
    if (vms && vms(&vm, 1, &n) == JNI_OK && n == 1 && (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK) {
        jclass sys = (*env)->FindClass(env, "java/lang/System");
        jmethodID m = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty",
                "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
        jstring key = (*env)->NewStringUTF(env, "draronex.vci.vin");
        s = m ? (jstring) (*env)->CallStaticObjectMethod(env, sys, m, key) : NULL;
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            s = NULL;
        }
        if (s) v = (*env)->GetStringUTFChars(env, s, NULL);
    }
    int ok = size > (int) strlen(v);
    if (ok) strcpy(vin, v);
    if (s) (*env)->ReleaseStringUTFChars(env, s, v);
    return ok;
}

int VinScan(char *vin, int size, volatile int *stop) {
    if ((stop && *stop) || !vehicleVin(vin, size)) return 0;
    return (int) strlen(vin);
}
