/*
 * Stand-in for the native engine's scene view (libSaM), shared with the stand-in scene
 * controllers of libERSApp. The real engine renders with OpenGL; this one draws nothing: a scene
 * view keeps its size, times its frames and hands frames and touches to the controller that is
 * set on it.
 */
#ifndef SCENE_H
#define SCENE_H

#include <jni.h>

enum { TOUCH_BEGAN, TOUCH_MOVED, TOUCH_ENDED, TOUCH_SUBMIT };

typedef struct SceneController SceneController;
struct SceneController {
    /* seconds: time since the previous frame of the scene view (0 on the first) */
    void (*frame)(JNIEnv *env, SceneController *controller, double seconds);
    void (*touch)(JNIEnv *env, SceneController *controller, int phase, float x, float y, int tap_count);
};

typedef struct {
    int width, height;
    float dpi;
    double last_frame;          /* monotonic seconds of the last frame, 0 before the first */
    SceneController *controller;
} SceneView;

#endif
