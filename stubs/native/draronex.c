/*
 * Stand-in for libdraronex.so, the maker's native library behind com.ralmezo.platform.MyExport (the VCI
 * driver and the diagnosis engine's message board). It implements every native of MyExport for one
 * simulated VCI on a simulated vehicle. Comm slots open on what the transport offers (Bluetooth through
 * BluetoothComm.connect, a tty node that exists, the USB VCI through UsbDeviceClient, a TCP connection for
 * WiFi/socket); on the selected open slot initBox answers the VCI's serial and type, firmware and zoo files
 * are "flashed" by reading them with progress sent to the Java callbacks, and the share* message board keeps
 * what Java puts in and hands it back. Whether firmware is needed, where files live and what versions they
 * carry stay with the Java side. A package's diagnosis program is run when it is a small text script (see "the
 * diagnosis program" below): it posts its messages on the board and waits for Java's answers. The simulated
 * VCI and vehicle read Java system properties: draronex.vci.serial (default 985990000001), draronex.vci.type
 * (58), draronex.vci.fwversion (256, until a flash) and draronex.vci.voltage (12300 mV; bits above the low 16
 * flag an overflow).
 * Built by the pom with gcc into target/native (on java.library.path for tests).
 */
#define _GNU_SOURCE /* recursive mutex initializer */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define J(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_com_ralmezo_platform_MyExport_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

#define SLOTS 5

typedef struct { unsigned char *p; size_t n, cap; } buf_t;

static void bput(buf_t *b, const void *d, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 64;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
}

static int bget(const unsigned char *p, size_t n, size_t *pos, void *out, size_t len) {
    if (*pos + len > n) return 0;
    memcpy(out, p + *pos, len);
    *pos += len;
    return 1;
}

/* ---- Java helpers ---- */

static int exc(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static jmethodID up(JNIEnv *env, jclass c, const char *name, const char *sig) {
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    if (!m) exc(env);
    return m;
}

#define UPV(c, name, sig, ...) do { jmethodID m_ = up(env, c, name, sig); \
    if (m_) { (*env)->CallStaticVoidMethod(env, c, m_, ##__VA_ARGS__); exc(env); } } while (0)

static jclass findCls(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    if (!c) exc(env);
    return c;
}

static char *cstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

static jstring jstr(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s ? s : "");
}

static void setStr(char **dst, char *src) {
    free(*dst);
    *dst = src;
}

/* ---- comm slots and the simulated VCI ---- */

static int opened[SLOTS];
static int cur = -1;
static int ignoreDownload;
static int smartEnter;
static int commSpeed;
static int flashed;
static jshort flashedVersion;
static int sockFd = -1;
static jobject usbClient;
static jobject appContext, appAssets;

static int online(void) { return cur >= 0 && cur < SLOTS && opened[cur]; }

/* System.getProperty(key) as a C string (malloc'd), or def */
static char *prop(JNIEnv *env, const char *key, const char *def) {
    jclass sys = findCls(env, "java/lang/System");
    jmethodID m = up(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = m ? (*env)->CallStaticObjectMethod(env, sys, m, jstr(env, key)) : NULL;
    if (exc(env) || !v) return def ? strdup(def) : NULL;
    return cstr(env, v);
}

/* a decimal or 0x-prefixed number from a system property */
static long long propNum(JNIEnv *env, const char *key, long long def) {
    char *s = prop(env, key, NULL), *end;
    long long v = s ? strtoll(s, &end, 0) : def;
    if (s && (end == s || *end)) v = def;
    free(s);
    return v;
}

static int vciType(JNIEnv *env) { return (int) propNum(env, "draronex.vci.type", 58); }

static jshort vciVersion(JNIEnv *env) {
    return flashed ? flashedVersion : (jshort) propNum(env, "draronex.vci.fwversion", 0x0100);
}

/* "<node>|NONE|EVEN|ODD": the node must exist (a bare name is looked up in /dev) */
static int ttyOpen(const char *a) {
    const char *sep = strchr(a, '|');
    size_t n = sep ? (size_t) (sep - a) : strlen(a);
    if (n == 0 || (sep && strcmp(sep + 1, "NONE") && strcmp(sep + 1, "EVEN") && strcmp(sep + 1, "ODD"))) return 0;
    char *node = malloc(n + 6);
    sprintf(node, "%s%.*s", a[0] == '/' ? "" : "/dev/", (int) n, a);
    struct stat st;
    int ok = stat(node, &st) == 0;
    free(node);
    return ok;
}

/* "<host>:<port>": a TCP connection made within 2 s, or -1 */
static int tcpOpen(const char *a) {
    const char *sep = strrchr(a, ':');
    if (!sep || sep == a) return -1;
    char *host = strndup(a, sep - a);
    struct addrinfo hints = {0}, *res, *r;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(host, sep + 1, &hints, &res) == 0) {
        for (r = res; r && fd < 0; r = r->ai_next) {
            fd = socket(r->ai_family, SOCK_STREAM, 0);
            if (fd < 0) continue;
            fcntl(fd, F_SETFL, O_NONBLOCK);
            int rc = connect(fd, r->ai_addr, r->ai_addrlen), err = 0;
            socklen_t len = sizeof err;
            struct pollfd pf = {fd, POLLOUT, 0};
            if (rc && errno == EINPROGRESS)
                rc = poll(&pf, 1, 2000) == 1 && !getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) && !err ? 0 : -1;
            if (rc) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(res);
    }
    free(host);
    return fd;
}

/* slot 3: com.draronex.legacycore.UsbDeviceClient, which drives the attached USB VCI */
static int usbOpen(JNIEnv *env, jstring args) {
    jclass c = findCls(env, "com/draronex/legacycore/UsbDeviceClient");
    if (!c) return 0;
    if (!usbClient) {
        jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
        if (exc(env) || !o) return 0;
        usbClient = (*env)->NewGlobalRef(env, o);
    }
    jboolean ok = (*env)->CallBooleanMethod(env, usbClient, (*env)->GetMethodID(env, c, "isConnected", "()Z"));
    if (!exc(env) && !ok) ok = (*env)->CallBooleanMethod(env, usbClient,
            (*env)->GetMethodID(env, c, "connect", "(Ljava/lang/String;)Z"), args);
    return !exc(env) && ok;
}

J(jboolean, initComm, jint type, jstring args) {
    if (type < 0 || type >= SLOTS || !args) return JNI_FALSE;
    if (type == 0) {
        jclass bt = findCls(env, "com/ralmezo/platform/BluetoothComm");
        jmethodID m = up(env, bt, "connect", "(Ljava/lang/String;)Z");
        jboolean ok = m ? (*env)->CallStaticBooleanMethod(env, bt, m, args) : JNI_FALSE;
        opened[0] = !exc(env) && ok;
    } else if (type == 3) {
        opened[3] = usbOpen(env, args);
    } else {
        char *a = cstr(env, args);
        if (type == 1) {
            opened[1] = ttyOpen(a);
        } else { /* WIFI and SOCKET: a VCI reached over TCP */
            if (sockFd >= 0) close(sockFd);
            sockFd = tcpOpen(a);
            opened[2] = opened[4] = 0;
            opened[type] = sockFd >= 0;
        }
        free(a);
    }
    return opened[type] ? JNI_TRUE : JNI_FALSE;
}

J(void, setComm, jint type) {
    if (type < 0 || type >= SLOTS) return;
    cur = type;
    jfieldID f = (*env)->GetStaticFieldID(env, cls, "CURRENT_CONNECT_TYPE", "I");
    if (f) (*env)->SetStaticIntField(env, cls, f, type); else exc(env);
}

/* The USB client stays connected: closing it would drop the device until it is plugged in again. */
J(void, closeComm, jint type) {
    if (type < 0 || type >= SLOTS || !opened[type]) return;
    opened[type] = 0;
    if (type == 0) UPV(findCls(env, "com/ralmezo/platform/BluetoothComm"), "close", "()V");
    if ((type == 2 || type == 4) && sockFd >= 0) {
        close(sockFd);
        sockFd = -1;
    }
}

J(void, ignoreDownloadVci, jboolean ignore) { ignoreDownload = ignore; }

J(jbyte, shareGetVciType) { return online() ? (jbyte) vciType(env) : 0; }

J(jshort, shareGetVciVersion) { return online() ? vciVersion(env) : 0; }

/* Reads the file as the VCI would receive it, reporting 0..100 percent to MyExport.<progress>(I)V. */
static int flash(JNIEnv *env, jclass cls, const char *path, const char *progress) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    long size = ftell(f), done = 0;
    fseek(f, 0, SEEK_SET);
    if (size > 0) {
        char chunk[4096];
        size_t n;
        int last = 0;
        UPV(cls, progress, "(I)V", 0);
        while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) {
            done += n;
            int pct = (int) (done * 100 / size);
            if (pct != last) UPV(cls, progress, "(I)V", pct);
            last = pct;
        }
    }
    fclose(f);
    return size > 0 && done == size;
}

/* Unless told to skip it, checks the VCI's firmware against the image the Java side names, as the real box start
 * does, and flashes it when the versions differ. */
static void checkFirmware(JNIEnv *env, jclass cls, jstring serial) {
    jmethodID m = up(env, cls, "getDownloadFirmwareState", "(Ljava/lang/String;)Z");
    if (!m) return;
    jboolean done = (*env)->CallStaticBooleanMethod(env, cls, m, serial);
    if (exc(env) || done) return;
    char img[16];
    snprintf(img, sizeof img, "vci%02x.bin", vciType(env) & 0xff);
    jstring jimg = jstr(env, img);
    m = up(env, cls, "getVciFileVersion", "(Ljava/lang/String;)S");
    jshort fileVersion = m ? (*env)->CallStaticShortMethod(env, cls, m, jimg) : 0;
    if (exc(env) || (fileVersion & 0xffff) == 0 || (fileVersion & 0xffff) == 0xffff) return;
    if (fileVersion != vciVersion(env)) {
        m = up(env, cls, "copyDataFile", "(Ljava/lang/String;)Ljava/lang/String;");
        jstring jpath = m ? (*env)->CallStaticObjectMethod(env, cls, m, jimg) : NULL;
        char *path = exc(env) ? NULL : cstr(env, jpath);
        int ok = flash(env, cls, path, "performDownloadFirmwareUpdateInMainThread");
        free(path);
        if (!ok) return;
        flashed = 1;
        flashedVersion = fileVersion;
    }
    UPV(cls, "setDownloadFirmwareState", "(Ljava/lang/String;Z)V", serial, JNI_TRUE);
}

J(jobject, initBox) {
    jclass mapCls = findCls(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, mapCls, (*env)->GetMethodID(env, mapCls, "<init>", "()V"));
    if (!online()) return map;
    char *sn = prop(env, "draronex.vci.serial", "985990000001");
    jstring serial = jstr(env, sn);
    free(sn);
    if (!ignoreDownload) checkFirmware(env, cls, serial);
    char type[16];
    snprintf(type, sizeof type, "%d", vciType(env));
    jmethodID put = (*env)->GetMethodID(env, mapCls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, map, put, serial, jstr(env, type));
    return map;
}

J(jboolean, shareForceDownloadVci, jbyte type, jstring path) {
    if (!online() || (type & 0xff) != (vciType(env) & 0xff)) return JNI_FALSE;
    char *p = cstr(env, path);
    int ok = flash(env, cls, p, "performDownloadFirmwareUpdateInMainThread");
    free(p);
    if (!ok) return JNI_FALSE;
    jclass envCls = findCls(env, "com/ralmezo/platform/MyExportEnvironment");
    jmethodID m = up(env, envCls, "getVciFirmwareVersionforPath", "(Ljava/lang/String;)S");
    jshort v = m ? (*env)->CallStaticShortMethod(env, envCls, m, path) : 0;
    if (!exc(env) && (v & 0xffff) != 0 && (v & 0xffff) != 0xffff) {
        flashed = 1;
        flashedVersion = v;
    }
    return JNI_TRUE;
}

J(jboolean, initZoo, jstring dir) {
    if (!online() || !dir) return JNI_FALSE;
    char *d = cstr(env, dir);
    size_t n = strlen(d);
    char *path = malloc(n + 10);
    sprintf(path, "%s%szoo.bin", d, n && d[n - 1] == '/' ? "" : "/");
    int ok = flash(env, cls, path, "performDownloadZooUpdateInMainThread");
    free(path);
    free(d);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jboolean smart(int mode) {
    if (!online()) return JNI_FALSE;
    smartEnter = mode;
    return JNI_TRUE;
}

J(jboolean, shareOpenSmartEnter) { return smart(2); }

J(jboolean, shareSmartEnterOnce) { return smart(1); }

J(jboolean, shareCloseSmartEnter) { return smart(0); }

J(jboolean, shareSwtichCommSpeed, jint speed) {
    if (!online() || speed <= 0) return JNI_FALSE;
    commSpeed = speed;
    return JNI_TRUE;
}

/* low 16 bits: millivolts; any high bit flags an overflow */
static jint vehicleVoltage(JNIEnv *env) { return online() ? (jint) propNum(env, "draronex.vci.voltage", 12300) : 0; }

J(jint, shareReadVehicleVoltage) { return vehicleVoltage(env); }

/* OBD pins 1..16 in millivolts: CAN high/low (6, 14) at rest, K line (7) pulled up, battery on 16 */
J(jshortArray, shareReadPinVoltage) {
    jshort mv[16] = {0};
    if (online()) {
        mv[15] = (jshort) (vehicleVoltage(env) & 0xffff);
        mv[5] = mv[13] = 2500;
        mv[6] = mv[15] - 300;
    }
    jshortArray a = (*env)->NewShortArray(env, 16);
    (*env)->SetShortArrayRegion(env, a, 0, 16, mv);
    return a;
}

J(void, setContext, jobject context, jobject assets) {
    if (appContext) (*env)->DeleteGlobalRef(env, appContext);
    if (appAssets) (*env)->DeleteGlobalRef(env, appAssets);
    appContext = context ? (*env)->NewGlobalRef(env, context) : NULL;
    appAssets = assets ? (*env)->NewGlobalRef(env, assets) : NULL;
}

/* ---- diagnosis program ---- */

static char *programDir;

/* the diagnosis program's thread (defined after the message board) */
static void startProgram(JNIEnv *env, jclass cls, const char *dir);
static void stopProgram(void);
static int answerProgram(void);

static int isDir(const char *p) {
    struct stat st;
    return p && stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

static jboolean loadProgram(JNIEnv *env, jclass cls, jstring dir, const char *need) {
    char *d = cstr(env, dir);
    int ok = isDir(d);
    if (ok && need) {
        char *p = malloc(strlen(d) + strlen(need) + 2);
        struct stat st;
        sprintf(p, "%s/%s", d, need);
        ok = stat(p, &st) == 0;
        free(p);
    }
    if (ok) {
        stopProgram();
        setStr(&programDir, d);
        startProgram(env, cls, d);
    } else {
        free(d);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

J(jboolean, loadDynamicLibrary, jstring dir) { return loadProgram(env, cls, dir, NULL); }

J(jboolean, loadDynamicLibraryX64, jstring dir) { return loadProgram(env, cls, dir, "libscan_x64.so"); }

J(void, closeDynamicLibrary) {
    stopProgram();
    setStr(&programDir, NULL);
    UPV(cls, "onCloseDynamicLibraryComplete", "()V");
}

J(jstring, getDiagPath, jstring config) {
    if (!programDir) return jstr(env, "");
    char *c = cstr(env, config);
    char *p = malloc(strlen(programDir) + (c ? strlen(c) : 0) + 2);
    sprintf(p, "%s/%s", programDir, c ? c : "");
    jstring r = jstr(env, p);
    free(p);
    free(c);
    return r;
}

/* Java has put its answer to the program's message on the board; without a waiting program: a board update */
J(void, afterDiagUpdate) {
    if (!answerProgram()) UPV(cls, "performDiagUpdateInMainThread", "()V");
}

J(void, shareAfterDiagUpdate) { UPV(cls, "performDiagUpdateInMainThread", "()V"); }

/* ---- logs ---- */

static FILE *logFile;
static char *logPath;

J(void, startLog, jstring name) {
    if (logFile) fclose(logFile);
    setStr(&logPath, cstr(env, name));
    logFile = logPath ? fopen(logPath, "a") : NULL;
}

J(void, endLog) {
    if (logFile) fclose(logFile);
    logFile = NULL;
}

J(jstring, getLogPath) { return jstr(env, logPath); }

J(void, setConsole, jstring msg) {
    if (!msg) return;
    if (logFile) {
        char *m = cstr(env, msg);
        fprintf(logFile, "%s\n", m);
        fflush(logFile);
        free(m);
    }
    UPV(cls, "writeConsole", "(Ljava/lang/String;)V", msg);
}

/* ---- auto-check: the scan results Java feeds back, split into trouble-code and error lines ---- */

static buf_t troubles, errors, checkResult;

J(void, feedbackScanResult, jstring data, jstring ecu, jstring cmd, jstring handler, jlong params, jstring user,
  jstring error) {
    char *f[6] = {cstr(env, ecu), cstr(env, cmd), cstr(env, handler), cstr(env, user), cstr(env, error),
                  cstr(env, data)};
    int failed = f[4] && f[4][0];
    char num[24];
    snprintf(num, sizeof num, "%lld", (long long) params);
    const char *cols[6] = {f[0], f[1], f[2], num, f[3], failed ? f[4] : f[5]};
    buf_t *b = failed ? &errors : &troubles;
    for (int i = 0; i < 6; i++) {
        if (cols[i]) bput(b, cols[i], strlen(cols[i]));
        bput(b, i == 5 ? "\n" : "\t", 1);
    }
    for (int i = 0; i < 6; i++) free(f[i]);
}

J(void, clearCheckAutoResult) { troubles.n = errors.n = checkResult.n = 0; }

J(void, parseCheckAutoTroubleCode) { checkResult.n = 0; if (troubles.n) bput(&checkResult, troubles.p, troubles.n); }

J(void, parseCheckAutoErrCode) { checkResult.n = 0; if (errors.n) bput(&checkResult, errors.p, errors.n); }

J(jstring, getCheckAutoResult) {
    char *s = malloc(checkResult.n + 1);
    memcpy(s, checkResult.p ? (char *) checkResult.p : "", checkResult.n);
    s[checkResult.n] = 0;
    jstring r = jstr(env, s);
    free(s);
    return r;
}

/* ---- the shared message board ---- */

static struct board {
    jchar type, state, flag, mark, button;
    jint index, count, sel, focus;
    jlong total;
} B;
static char *title, *info, *appName;
static buf_t data;       /* items added by shareAdd*, read back in order by shareGet* */
static size_t readPos;
static pthread_mutex_t bm = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t userLock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static int lockDepth;

static void clearBoard(jchar type) {
    memset(&B, 0, sizeof B);
    B.type = type;
    setStr(&title, NULL);
    setStr(&info, NULL);
    data.n = readPos = 0;
}

J(void, shareInit, jchar cls_) { pthread_mutex_lock(&bm); clearBoard(cls_); pthread_mutex_unlock(&bm); }

J(void, shareTerminate) { pthread_mutex_lock(&bm); clearBoard(0); pthread_mutex_unlock(&bm); }

J(void, shareResetPtr) { readPos = 0; }

static void add(const void *v, size_t n) {
    pthread_mutex_lock(&bm);
    bput(&data, v, n);
    pthread_mutex_unlock(&bm);
}

static int next(void *v, size_t n) {
    pthread_mutex_lock(&bm);
    int ok = bget(data.p, data.n, &readPos, v, n);
    pthread_mutex_unlock(&bm);
    if (!ok) memset(v, 0, n);
    return ok;
}

J(void, shareAddFloat, jfloat v) { add(&v, sizeof v); }
J(void, shareAddDWord, jlong v) { add(&v, sizeof v); }
J(void, shareAddWord, jint v) { add(&v, sizeof v); }
J(void, shareAddChar, jchar v) { add(&v, sizeof v); }
J(jfloat, shareGetFloat) { jfloat v; next(&v, sizeof v); return v; }
J(jlong, shareGetDWord) { jlong v; next(&v, sizeof v); return v; }
J(jint, shareGetWord) { jint v; next(&v, sizeof v); return v; }
J(jchar, shareGetChar) { jchar v; next(&v, sizeof v); return v; }

J(void, shareAddBinary, jbyteArray bytes) {
    jint n = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    jbyte *p = bytes ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
    pthread_mutex_lock(&bm);
    bput(&data, &n, sizeof n);
    if (n) bput(&data, p, n);
    pthread_mutex_unlock(&bm);
    if (p) (*env)->ReleaseByteArrayElements(env, bytes, p, JNI_ABORT);
}

/* the next binary item; NULL at the end of the items */
static jbyteArray nextBinary(JNIEnv *env) {
    jint n;
    jbyteArray a = NULL;
    pthread_mutex_lock(&bm);
    size_t pos = readPos;
    if (bget(data.p, data.n, &pos, &n, sizeof n) && n >= 0 && pos + n <= data.n) {
        a = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *) data.p + pos);
        readPos = pos + n;
    }
    pthread_mutex_unlock(&bm);
    return a;
}

J(jbyteArray, shareGetBinary) {
    jbyteArray a = nextBinary(env);
    return a ? a : (*env)->NewByteArray(env, 0);
}

/* the next binary item read as UTF-8 text */
J(jstring, shareGetString) {
    jbyteArray a = nextBinary(env);
    if (!a) return jstr(env, "");
    jclass s = findCls(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, s, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, s, ctor, a, jstr(env, "UTF-8"));
}

J(void, shareSetIndex, jint v) { B.index = v; }
J(void, shareSetState, jchar v) { B.state = v; }
J(void, shareSetFlag, jchar v) { B.flag = v; }
J(void, shareSetMark, jchar v) { B.mark = v; }
J(void, shareSetButton, jchar v) { B.button = v; }
J(void, shareSetCount, jint v) { B.count = v; }
J(void, shareSetTotal, jlong v) { B.total = v; }
J(void, shareSetSel, jint v) { B.sel = v; }
J(void, shareSetFocus, jint v) { B.focus = v; }
J(void, shareIncCount) { B.count++; }
J(jint, shareGetIndex) { return B.index; }
J(jchar, shareGetState) { return B.state; }
J(jchar, shareGetFlag) { return B.flag; }
J(jchar, shareGetMark) { return B.mark; }
J(jchar, shareGetButton) { return B.button; }
J(jchar, shareGetType) { return B.type; }
J(jint, shareGetCount) { return B.count; }
J(jlong, shareGetTotal) { return B.total; }
J(jint, shareGetSel) { return B.sel; }
J(jint, shareGetFocus) { return B.focus; }

static void setLocked(JNIEnv *env, char **dst, jstring v) {
    char *s = cstr(env, v);
    pthread_mutex_lock(&bm);
    setStr(dst, s);
    pthread_mutex_unlock(&bm);
}

static jstring getLocked(JNIEnv *env, char *const *src) {
    pthread_mutex_lock(&bm);
    jstring r = jstr(env, *src);
    pthread_mutex_unlock(&bm);
    return r;
}

J(void, shareSetTitle, jstring v) { setLocked(env, &title, v); }
J(void, shareSetInfo, jstring v) { setLocked(env, &info, v); }
J(void, shareSetAppName, jstring v) { setLocked(env, &appName, v); }
J(jstring, shareGetTitle) { return getLocked(env, &title); }
J(jstring, shareGetInfo) { return getLocked(env, &info); }

/* The dialogue's answer: the button the user's side put on the board. */
J(jint, shareShow) { return B.button; }

J(void, shareLock) {
    pthread_mutex_lock(&userLock);
    __atomic_add_fetch(&lockDepth, 1, __ATOMIC_SEQ_CST);
}

J(void, shareUnlock) {
    if (__atomic_load_n(&lockDepth, __ATOMIC_SEQ_CST) > 0 && pthread_mutex_unlock(&userLock) == 0)
        __atomic_sub_fetch(&lockDepth, 1, __ATOMIC_SEQ_CST);
}

J(jboolean, shareIsLocked) { return __atomic_load_n(&lockDepth, __ATOMIC_SEQ_CST) > 0; }

static void putStr(buf_t *b, const char *s) {
    jint n = s ? (jint) strlen(s) : -1;
    bput(b, &n, sizeof n);
    if (n > 0) bput(b, s, n);
}

static int getStr(const unsigned char *p, size_t n, size_t *pos, char **out) {
    jint len;
    if (!bget(p, n, pos, &len, sizeof len)) return 0;
    if (len < 0) { *out = NULL; return 1; }
    if (*pos + len > n) return 0;
    *out = malloc(len + 1);
    bget(p, n, pos, *out, len);
    (*out)[len] = 0;
    return 1;
}

static const char MAGIC[4] = {'S', 'B', 'D', '1'};

J(jbyteArray, shareSaveToData) {
    buf_t b = {0};
    pthread_mutex_lock(&bm);
    bput(&b, MAGIC, sizeof MAGIC);
    bput(&b, &B, sizeof B);
    putStr(&b, title);
    putStr(&b, info);
    jlong n = (jlong) data.n, pos = (jlong) readPos;
    bput(&b, &n, sizeof n);
    if (n) bput(&b, data.p, data.n);
    bput(&b, &pos, sizeof pos);
    pthread_mutex_unlock(&bm);
    jbyteArray a = (*env)->NewByteArray(env, (jsize) b.n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) b.n, (jbyte *) b.p);
    free(b.p);
    return a;
}

/* Data not written by shareSaveToData leaves the board as it is. */
J(void, shareRestoreFromData, jbyteArray bytes) {
    if (!bytes) return;
    size_t n = (size_t) (*env)->GetArrayLength(env, bytes), pos = 0;
    unsigned char *p = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, (jsize) n, (jbyte *) p);
    char magic[4], *t = NULL, *i = NULL;
    jlong dn = -1, rp = 0;
    struct board nb;
    int ok = bget(p, n, &pos, magic, sizeof magic) && !memcmp(magic, MAGIC, sizeof magic)
             && bget(p, n, &pos, &nb, sizeof nb) && getStr(p, n, &pos, &t) && getStr(p, n, &pos, &i)
             && bget(p, n, &pos, &dn, sizeof dn) && dn >= 0 && pos + dn + sizeof rp == n;
    if (ok) {
        pthread_mutex_lock(&bm);
        B = nb;
        setStr(&title, t);
        setStr(&info, i);
        data.n = 0;
        if (dn) bput(&data, p + pos, (size_t) dn);
        pos += dn;
        bget(p, n, &pos, &rp, sizeof rp);
        readPos = rp >= 0 && rp <= dn ? (size_t) rp : 0;
        pthread_mutex_unlock(&bm);
    } else {
        free(t);
        free(i);
    }
    free(p);
}

/* ---- the diagnosis program: a scripted stand-in for the package's libscan.so ----
 * The program file is the one Java names (MyExport.getDynamicLibraryPath()), else <dir>/libscan.so. It runs when
 * it is a text script whose first line starts with "#!DAVM-SCRIPT"; any other file loads and runs nothing. Each
 * further line is one message ('#' starts a comment):
 *     [end] <packet type> <flag> <selected index> [body as hex bytes; spaces allowed]
 * The line marked "end" is the exit message. For each message the program puts it on the board (type, flag, sel,
 * one binary item = the body, state 1 = "a message of the program waits for its answer", index = a sequence
 * number), calls MyExport.performDiagUpdateInMainThread() and waits until Java answers: Java writes its answer on
 * the board and calls afterDiagUpdate(). An answer with selected index 0xfffe (back) goes to the exit message;
 * any other goes to the next line. The program ends after the answer to the last line or to the exit message, or
 * when closeDynamicLibrary / another load stops it. */

typedef struct { int type, flag, sel, isEnd; unsigned char *body; size_t n; } line_t;

static line_t *lines;
static int lineCount, waiting, answered, stopping, running;
static jint sequence;
static pthread_t programThread;
static pthread_cond_t answerCond = PTHREAD_COND_INITIALIZER;
static JavaVM *jvm;
static jclass exportCls;

static int hexValue(int c) {
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

static void freeLines(void) {
    for (int i = 0; i < lineCount; i++) free(lines[i].body);
    free(lines);
    lines = NULL;
    lineCount = 0;
}

/* 1 when text is a script (lines parsed), else 0 */
static int parseScript(char *text) {
    if (strncmp(text, "#!DAVM-SCRIPT", 13)) return 0;
    char *save, *ln = strtok_r(text, "\n", &save);
    while ((ln = strtok_r(NULL, "\n", &save))) {
        char *hash = strchr(ln, '#'), *p = ln, *end;
        if (hash) *hash = 0;
        while (*p == ' ' || *p == '\t' || *p == '\r') p++;
        if (!*p) continue;
        line_t l = {0};
        if (!strncmp(p, "end", 3) && (p[3] == ' ' || p[3] == '\t')) {
            l.isEnd = 1;
            p += 3;
        }
        long v[3];
        for (int i = 0; i < 3; i++, p = end) {
            v[i] = strtol(p, &end, 0);
            if (end == p) v[i] = 0;
        }
        l.type = (int) v[0];
        l.flag = (int) v[1];
        l.sel = (int) v[2];
        l.body = malloc(strlen(p) / 2 + 1);
        for (int hi = -1; *p; p++) {
            int h = hexValue(*p);
            if (h < 0) continue;
            if (hi < 0) hi = h; else { l.body[l.n++] = (unsigned char) (hi << 4 | h); hi = -1; }
        }
        lines = realloc(lines, (lineCount + 1) * sizeof(line_t));
        lines[lineCount++] = l;
    }
    return 1;
}

static void *runProgram(void *arg) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    int i = 0;
    while (i < lineCount) {
        line_t *l = &lines[i];
        pthread_mutex_lock(&bm);
        if (stopping) {
            pthread_mutex_unlock(&bm);
            break;
        }
        clearBoard((jchar) l->type);
        B.flag = (jchar) l->flag;
        B.sel = l->sel;
        B.state = 1;
        B.index = ++sequence;
        jint n = (jint) l->n;
        bput(&data, &n, sizeof n);
        if (n) bput(&data, l->body, l->n);
        waiting = 1;
        answered = 0;
        pthread_mutex_unlock(&bm);
        UPV(exportCls, "performDiagUpdateInMainThread", "()V");
        pthread_mutex_lock(&bm);
        while (!answered && !stopping) pthread_cond_wait(&answerCond, &bm);
        int back = answered && (B.sel & 0xffff) == 0xfffe, stop = stopping;
        waiting = 0;
        pthread_mutex_unlock(&bm);
        if (stop || l->isEnd) break;
        int next = i + 1;
        if (back) {
            for (next = i + 1; next < lineCount && !lines[next].isEnd; next++);
        }
        i = next;
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void startProgram(JNIEnv *env, jclass cls, const char *dir) {
    char *path = NULL;
    jmethodID m = up(env, cls, "getDynamicLibraryPath", "()Ljava/lang/String;");
    jstring jp = m ? (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
    if (!exc(env) && jp) path = cstr(env, jp);
    if (!path || !*path) {
        free(path);
        path = malloc(strlen(dir) + 12);
        sprintf(path, "%s/libscan.so", dir);
    }
    FILE *f = fopen(path, "rb");
    free(path);
    if (!f) return;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *text = malloc(size + 1);
    size_t got = fread(text, 1, size, f);
    fclose(f);
    text[got] = 0;
    if (parseScript(text) && lineCount > 0) {
        if (!jvm) (*env)->GetJavaVM(env, &jvm);
        if (!exportCls) exportCls = (*env)->NewGlobalRef(env, cls);
        stopping = 0;
        running = pthread_create(&programThread, NULL, runProgram, NULL) == 0;
    }
    free(text);
}

static void stopProgram(void) {
    if (running) {
        pthread_mutex_lock(&bm);
        stopping = 1;
        pthread_cond_broadcast(&answerCond);
        pthread_mutex_unlock(&bm);
        pthread_join(programThread, NULL);
        running = 0;
    }
    freeLines();
}

static int answerProgram(void) {
    pthread_mutex_lock(&bm);
    int w = waiting;
    if (w) {
        answered = 1;
        pthread_cond_broadcast(&answerCond);
    }
    pthread_mutex_unlock(&bm);
    return w;
}
