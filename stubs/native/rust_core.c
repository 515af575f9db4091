/*
 * Stand-in for the app's Rust core (the host, not rebuilt): the JNI natives the Android side calls.
 * Each call is printed as one line and kept until tms.zipptork.Rust.recordedCalls reads it. Permission
 * checks answer as the core does by default: leave the decision to Android's runtime permissions.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define MAX_CALLS 256
static char *calls[MAX_CALLS];
static int call_count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void record(const char *line) {
    printf("native %s\n", line);
    fflush(stdout);
    pthread_mutex_lock(&lock);
    if (call_count == MAX_CALLS) {
        free(calls[0]);
        memmove(calls, calls + 1, sizeof(char *) * (MAX_CALLS - 1));
        call_count--;
    }
    calls[call_count++] = strdup(line);
    pthread_mutex_unlock(&lock);
}

static void record_str(JNIEnv *env, const char *name, jstring first, jstring second) {
    const char *a = (*env)->GetStringUTFChars(env, first, NULL);
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    char line[1024];
    snprintf(line, sizeof line, b ? "%s %s %s" : "%s %s", name, a, b);
    if (b) (*env)->ReleaseStringUTFChars(env, second, b);
    (*env)->ReleaseStringUTFChars(env, first, a);
    record(line);
}

JNIEXPORT jint JNICALL Java_tms_zipptork_usb_NativeIngress_nativeAppLifecycleChanged(JNIEnv *env, jclass cls, jboolean foreground) {
    record(foreground ? "nativeAppLifecycleChanged true" : "nativeAppLifecycleChanged false");
    return 0;
}

JNIEXPORT jint JNICALL Java_tms_zipptork_ble_NativeBle_nativeBleConnectionChanged(JNIEnv *env, jclass cls, jstring address, jboolean connected) {
    record_str(env, "nativeBleConnectionChanged", address, (*env)->NewStringUTF(env, connected ? "true" : "false"));
    return 0;
}

JNIEXPORT jint JNICALL Java_tms_zipptork_ble_NativeBle_nativePushBleBytes(JNIEnv *env, jclass cls, jstring address, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    char hex[600] = "";
    for (jsize i = 0; i < length && i < 256; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) data[i]);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    record_str(env, "nativePushBleBytes", address, (*env)->NewStringUTF(env, hex));
    return length;
}

JNIEXPORT void JNICALL Java_tms_zipptork_Rust_handleReceivedTitle(JNIEnv *env, jclass cls, jint id, jstring title) {
    char name[64];
    snprintf(name, sizeof name, "handleReceivedTitle %d", (int) id);
    record_str(env, name, title, NULL);
}

JNIEXPORT jint JNICALL Java_tms_zipptork_RustWebChromeClient_onPermissionRequestNative(JNIEnv *env, jobject self, jstring label, jstring resource) {
    record_str(env, "onPermissionRequestNative", label, resource);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_tms_zipptork_RustWebChromeClient_onGeolocationPermissionRequestNative(JNIEnv *env, jobject self, jstring label, jstring origin) {
    record_str(env, "onGeolocationPermissionRequestNative", label, origin);
    return JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_tms_zipptork_Rust_recordedCalls(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jobjectArray result = (*env)->NewObjectArray(env, call_count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < call_count; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, calls[i]));
        free(calls[i]);
    }
    call_count = 0;
    pthread_mutex_unlock(&lock);
    return result;
}
