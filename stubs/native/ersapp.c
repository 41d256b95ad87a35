/*
 * Stand-in for libERSApp, the app's native scene controllers (part of the engine: not rebuilt
 * here). It implements the native methods of it.mivador.android.esaersapp.NativeInterface; each
 * object's state lives behind the pointer that _new returns.
 */
#include <stdint.h>
#include <stdlib.h>
#include "scene.h"

#define NI(cls, name) Java_it_mivador_android_esaersapp_NativeInterface_00024##cls##_##name

typedef struct {
    jweak java_object;
} BaseInterface;

JNIEXPORT void JNICALL NI(AndroidBaseInterface, _1classLoaded)(JNIEnv *env, jclass cls) {}

JNIEXPORT jlong JNICALL NI(AndroidBaseInterface, _1new)(JNIEnv *env, jobject self, jobject obj) {
    BaseInterface *b = calloc(1, sizeof(BaseInterface));
    b->java_object = (*env)->NewWeakGlobalRef(env, obj);
    return (jlong)(intptr_t)b;
}

JNIEXPORT void JNICALL NI(AndroidBaseInterface, _1delete)(JNIEnv *env, jobject self, jlong ptr) {
    BaseInterface *b = (BaseInterface *)(intptr_t)ptr;
    if (!b) return;
    (*env)->DeleteWeakGlobalRef(env, b->java_object);
    free(b);
}
