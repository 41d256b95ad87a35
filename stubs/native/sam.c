/*
 * Stand-in for libSaM, the native engine (a renderer: not rebuilt here). It implements every
 * native method of it.mivador.android.sam.NativeInterface: each object's state lives behind the
 * pointer that _new returns. See scene.h for what a scene view does.
 */
#include <stdint.h>
#include <stdlib.h>
#include <time.h>
#include "scene.h"

#define NI(cls, name) Java_it_mivador_android_sam_NativeInterface_00024##cls##_##name

typedef struct {
    jweak java_object;
} ResourceManager;

JNIEXPORT void JNICALL NI(NativeObject, _1classLoaded)(JNIEnv *env, jclass cls) {}

/* Resource manager */
JNIEXPORT void JNICALL NI(AndroidResourceManager, _1classLoaded)(JNIEnv *env, jclass cls) {}

JNIEXPORT jlong JNICALL NI(AndroidResourceManager, _1new)(JNIEnv *env, jobject self, jobject obj) {
    ResourceManager *rm = calloc(1, sizeof(ResourceManager));
    rm->java_object = (*env)->NewWeakGlobalRef(env, obj);
    return (jlong)(intptr_t)rm;
}

JNIEXPORT void JNICALL NI(AndroidResourceManager, _1delete)(JNIEnv *env, jobject self, jlong ptr) {
    ResourceManager *rm = (ResourceManager *)(intptr_t)ptr;
    if (!rm) return;
    (*env)->DeleteWeakGlobalRef(env, rm->java_object);
    free(rm);
}

/* Scene view */
static SceneView *view(jlong ptr) { return (SceneView *)(intptr_t)ptr; }

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

JNIEXPORT void JNICALL NI(AndroidSceneView, _1classLoaded)(JNIEnv *env, jclass cls) {}

JNIEXPORT jlong JNICALL NI(AndroidSceneView, _1new)(JNIEnv *env, jobject self, jobject obj) {
    return (jlong)(intptr_t)calloc(1, sizeof(SceneView));
}

JNIEXPORT void JNICALL NI(AndroidSceneView, _1delete)(JNIEnv *env, jobject self, jlong ptr) {
    free(view(ptr));
}

JNIEXPORT void JNICALL NI(AndroidSceneView, _1init)(JNIEnv *env, jclass cls, jlong ptr, jint width, jint height, jfloat dpi) {
    SceneView *v = view(ptr);
    v->width = width;
    v->height = height;
    v->dpi = dpi;
    v->last_frame = 0;
}

JNIEXPORT void JNICALL NI(AndroidSceneView, _1resize)(JNIEnv *env, jclass cls, jlong ptr, jint width, jint height) {
    view(ptr)->width = width;
    view(ptr)->height = height;
}

JNIEXPORT void JNICALL NI(AndroidSceneView, _1frame)(JNIEnv *env, jclass cls, jlong ptr) {
    SceneView *v = view(ptr);
    double t = now_seconds();
    double seconds = v->last_frame > 0 ? t - v->last_frame : 0;
    v->last_frame = t;
    if (v->controller && v->controller->frame) v->controller->frame(env, v->controller, seconds);
}

JNIEXPORT void JNICALL NI(AndroidSceneView, _1destroy)(JNIEnv *env, jclass cls, jlong ptr) {
    view(ptr)->controller = NULL;
}

static void touch(JNIEnv *env, jlong ptr, int phase, float x, float y, int tap_count) {
    SceneController *c = view(ptr)->controller;
    if (c && c->touch) c->touch(env, c, phase, x, y, tap_count);
}

JNIEXPORT void JNICALL NI(AndroidSceneView, _1touchBegan)(JNIEnv *env, jclass cls, jlong ptr, jint pointer_id, jint action, jfloat x, jfloat y) {
    touch(env, ptr, TOUCH_BEGAN, x, y, 0);
}

JNIEXPORT void JNICALL NI(AndroidSceneView, _1touchMoved)(JNIEnv *env, jclass cls, jlong ptr, jint pointer_id, jint action, jfloat x, jfloat y) {
    touch(env, ptr, TOUCH_MOVED, x, y, 0);
}

JNIEXPORT void JNICALL NI(AndroidSceneView, _1touchEnded)(JNIEnv *env, jclass cls, jlong ptr, jint pointer_id, jint action, jfloat x, jfloat y, jint tap_count) {
    touch(env, ptr, TOUCH_ENDED, x, y, tap_count);
}

JNIEXPORT void JNICALL NI(AndroidSceneView, _1touchSubmit)(JNIEnv *env, jclass cls, jlong ptr) {
    touch(env, ptr, TOUCH_SUBMIT, 0, 0, 0);
}
