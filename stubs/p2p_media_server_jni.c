/*
 * Stand-in for the native P2P media engine (libP2PMediaServer_Jni), which can't be had here.
 * It holds only the JNI methods that P2pParser calls: it remembers the engine file it was
 * created with, maps a stream URL to a local playing URL and reports ON_PREPARED, and answers
 * the CPU check from the number of online processors. It streams nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define STAND_IN_PORT 6878
#define ON_PREPARED 1
#define P2P(name) Java_com_alvilin_plugincenter_parsers_plugins_tvplugins_P2pParser_##name

static char engine[4096];

JNIEXPORT jint JNICALL P2P(Create)(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(engine, sizeof engine, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    fprintf(stderr, "[p2p stand-in] Create %s\n", engine);
    return 0;
}

JNIEXPORT jstring JNICALL P2P(GetPlayingUrl)(JNIEnv *env, jobject self, jstring url, jint flag) {
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    const char *scheme = strstr(u, "://");
    size_t size = strlen(u) + 64;
    char *playing = calloc(size, 1);
    if (engine[0] && scheme) {
        snprintf(playing, size, "http://127.0.0.1:%d/%s", STAND_IN_PORT, scheme + 3);
    }
    fprintf(stderr, "[p2p stand-in] GetPlayingUrl %s -> \"%s\"\n", u, playing);
    (*env)->ReleaseStringUTFChars(env, url, u);
    jstring result = (*env)->NewStringUTF(env, playing);
    if (playing[0]) {
        jmethodID onEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self),
                "onP2pMediaServerEvent", "(IIFLjava/lang/String;)V");
        (*env)->CallVoidMethod(env, self, onEvent, ON_PREPARED, 0, 0.0f, result);
    }
    free(playing);
    return result;
}

JNIEXPORT jint JNICALL P2P(Release)(JNIEnv *env, jobject self) {
    fprintf(stderr, "[p2p stand-in] Release %s\n", engine);
    engine[0] = '\0';
    return 0;
}

JNIEXPORT jint JNICALL P2P(CheckCPUCapacity)(JNIEnv *env, jobject self) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "p2p.minCpus"));
    long minCpus = 1;
    if (value != NULL) {
        const char *v = (*env)->GetStringUTFChars(env, value, NULL);
        minCpus = atol(v);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
    jint available = sysconf(_SC_NPROCESSORS_ONLN) >= minCpus ? 1 : 0;
    fprintf(stderr, "[p2p stand-in] CheckCPUCapacity %d\n", available);
    return available;
}

JNIEXPORT jint JNICALL P2P(Start)(JNIEnv *env, jobject self) {
    fprintf(stderr, "[p2p stand-in] Start\n");
    return 0;
}

JNIEXPORT jint JNICALL P2P(Stop)(JNIEnv *env, jobject self) {
    fprintf(stderr, "[p2p stand-in] Stop\n");
    return 0;
}
