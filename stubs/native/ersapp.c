/*
 * Stand-in for libERSApp, the app's native scene controllers (part of the engine: not rebuilt
 * here). It implements every native method of it.mivador.android.esaersapp.NativeInterface; each
 * object's state lives behind the pointer that _new returns. It draws nothing: it computes what
 * the Java side reads and calls back the methods that the interfaces expose.
 */
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "scene.h"

#define NI(cls, name) Java_it_mivador_android_esaersapp_NativeInterface_00024##cls##_##name
#define PI 3.14159265358979323846
#define RAD(d) ((d) * PI / 180.0)
#define DEG(r) ((r) * 180.0 / PI)
#define NAME_SIZE 256

/* What every controller has: the hooks that its scene view calls (first, so that the scene
 * view's controller pointer is the controller itself), its Java object and its scene. */
typedef struct {
    SceneController hooks;
    jweak java_object;
    char controller_name[NAME_SIZE];
    SceneView *scene;
} Base;

static void copy_string(JNIEnv *env, jstring string, char *buffer, size_t size) {
    buffer[0] = 0;
    if (!string) return;
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    strncpy(buffer, chars, size - 1);
    buffer[size - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, string, chars);
}

/* Calls a void method of the controller's Java object, if it is still there. */
static void call_java(JNIEnv *env, Base *base, const char *name, const char *signature, ...) {
    jobject object = (*env)->NewLocalRef(env, base->java_object);
    if (!object) return;
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    if (method) {
        va_list args;
        va_start(args, signature);
        (*env)->CallVoidMethodV(env, object, method, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, object);
}

static void *new_base(JNIEnv *env, jobject obj, size_t size) {
    Base *base = calloc(1, size);
    base->java_object = (*env)->NewWeakGlobalRef(env, obj);
    return base;
}

static void delete_base(JNIEnv *env, Base *base) {
    if (!base) return;
    if (base->scene && base->scene->controller == &base->hooks) base->scene->controller = NULL;
    (*env)->DeleteWeakGlobalRef(env, base->java_object);
    free(base);
}

/* The natives that every interface has. INIT sets up a new object's own state. */
#define COMMON_NATIVES(CLS, TYPE, INIT)                                                              \
    JNIEXPORT void JNICALL NI(CLS, _1classLoaded)(JNIEnv *env, jclass cls) {}                        \
    JNIEXPORT jlong JNICALL NI(CLS, _1new)(JNIEnv *env, jobject self, jobject obj) {                 \
        TYPE *t = new_base(env, obj, sizeof(TYPE));                                                  \
        INIT(t);                                                                                     \
        return (jlong)(intptr_t)t;                                                                   \
    }                                                                                                \
    JNIEXPORT void JNICALL NI(CLS, _1delete)(JNIEnv *env, jobject self, jlong ptr) {                 \
        delete_base(env, (Base *)(intptr_t)ptr);                                                     \
    }

#define SCENE_NATIVES(CLS)                                                                           \
    JNIEXPORT void JNICALL NI(CLS, _1setSceneView)(JNIEnv *env, jclass cls, jlong ptr, jlong scene) { \
        Base *base = (Base *)(intptr_t)ptr;                                                          \
        base->scene = (SceneView *)(intptr_t)scene;                                                  \
        if (base->scene) base->scene->controller = &base->hooks;                                     \
    }                                                                                                \
    JNIEXPORT void JNICALL NI(CLS, _1setCurrentSceneController)(JNIEnv *env, jclass cls, jlong ptr, jstring name) { \
        copy_string(env, name, ((Base *)(intptr_t)ptr)->controller_name, NAME_SIZE);                \
    }

/* ---------------------------------------------------------------------------------------------
 * Orbit: ERS-1 and ERS-2 flew a circular sun-synchronous orbit (inclination 98.52 degrees,
 * 100.5 minutes, 785 km, ascending node at 22:30 local time), ERS-2 30 minutes behind ERS-1.
 * --------------------------------------------------------------------------------------------- */
#define ORBIT_INCLINATION 98.52
#define ORBIT_PERIOD_MINUTES 100.465
#define ORBIT_ALTITUDE_KM 785.0
#define EARTH_RADIUS_KM 6371.0
#define JD_J2000 2451545.0
#define JD_UNIX_EPOCH 2440587.5

static double julian_date(int year, int month, int day, int hour, int minute, int second) {
    if (month <= 2) { year -= 1; month += 12; }
    int a = year / 100, b = 2 - a + a / 4;
    return floor(365.25 * (year + 4716)) + floor(30.6001 * (month + 1)) + day + b - 1524.5
           + (hour + minute / 60.0 + second / 3600.0) / 24.0;
}

static double wrap180(double degrees) {
    degrees = fmod(degrees + 180.0, 360.0);
    if (degrees < 0) degrees += 360.0;
    return degrees - 180.0;
}

static void sub_satellite_point(double jd, int ers2, double *latitude, double *longitude) {
    double minutes = (jd - JD_J2000) * 1440.0 - (ers2 ? 30.0 : 0.0);
    double u = 2 * PI * fmod(minutes / ORBIT_PERIOD_MINUTES, 1.0);
    double i = RAD(ORBIT_INCLINATION);
    double sun_ra = RAD(280.460 + 0.9856474 * (jd - JD_J2000));
    double node = sun_ra + RAD(157.5);
    double ra = atan2(cos(i) * sin(u), cos(u)) + node;
    double gmst = RAD(280.46061837 + 360.98564736629 * (jd - JD_J2000));
    *latitude = DEG(asin(sin(i) * sin(u)));
    *longitude = wrap180(DEG(ra - gmst));
}

static void to_ecef(double latitude, double longitude, double radius, double out[3]) {
    out[0] = radius * cos(RAD(latitude)) * cos(RAD(longitude));
    out[1] = radius * cos(RAD(latitude)) * sin(RAD(longitude));
    out[2] = radius * sin(RAD(latitude));
}

/* Azimuth (0 to 360, from north) and elevation of the satellite seen from a ground station. */
static void look_angles(double st_lat, double st_lon, double sat_lat, double sat_lon, double *azimuth, double *elevation) {
    double st[3], sat[3], d[3];
    to_ecef(st_lat, st_lon, EARTH_RADIUS_KM, st);
    to_ecef(sat_lat, sat_lon, EARTH_RADIUS_KM + ORBIT_ALTITUDE_KM, sat);
    for (int k = 0; k < 3; k++) d[k] = sat[k] - st[k];
    double phi = RAD(st_lat), lambda = RAD(st_lon);
    double east = -sin(lambda) * d[0] + cos(lambda) * d[1];
    double north = -sin(phi) * cos(lambda) * d[0] - sin(phi) * sin(lambda) * d[1] + cos(phi) * d[2];
    double up = cos(phi) * cos(lambda) * d[0] + cos(phi) * sin(lambda) * d[1] + sin(phi) * d[2];
    *azimuth = fmod(DEG(atan2(east, north)) + 360.0, 360.0);
    *elevation = DEG(atan2(up, sqrt(east * east + north * north)));
}

/* Great-circle distance in degrees. */
static double angular_distance(double lat1, double lon1, double lat2, double lon2) {
    double c = sin(RAD(lat1)) * sin(RAD(lat2)) + cos(RAD(lat1)) * cos(RAD(lat2)) * cos(RAD(lon1 - lon2));
    return DEG(acos(c > 1 ? 1 : c < -1 ? -1 : c));
}

/* ---------------------------------------------------------------------------------------------
 * Base interface: the launcher's; lifecycle only.
 * --------------------------------------------------------------------------------------------- */
typedef struct { Base base; } BaseInterface;
static void init_nothing(void *t) {}
COMMON_NATIVES(AndroidBaseInterface, BaseInterface, init_nothing)

/* ---------------------------------------------------------------------------------------------
 * Model3D: three configurations, each with its nodes; a tap picks the next node.
 * --------------------------------------------------------------------------------------------- */
static const char *MODEL3D_CONFIGURATIONS[] = {"Satellite", "Payload", "Platform"};
static const char *MODEL3D_NODES[][6] = {
    {"PayloadModule", "PlatformModule", NULL},
    {"SAR", "RA", "ATSR", "PRARE", "LRR", NULL},
    {"SolarArray", "ServiceModule", NULL},
};

typedef struct {
    Base base;
    int configuration;      /* index in MODEL3D_CONFIGURATIONS */
    int picked;             /* index in the configuration's nodes, -1 for none */
    char saved_configuration[NAME_SIZE], saved_node[NAME_SIZE];
} Model3D;

static void model3d_touch(JNIEnv *env, SceneController *c, int phase, float x, float y, int tap_count) {
    Model3D *m = (Model3D *)c;
    if (phase != TOUCH_ENDED || tap_count < 1) return;
    const char **nodes = MODEL3D_NODES[m->configuration];
    m->picked = nodes[m->picked + 1] ? m->picked + 1 : 0;
    call_java(env, &m->base, "showModel3DInfoButton", "(ZZ)V", JNI_TRUE, JNI_TRUE);
}

static void init_model3d(Model3D *m) {
    m->picked = -1;
    m->base.hooks.touch = model3d_touch;
}
COMMON_NATIVES(AndroidModel3DInterface, Model3D, init_model3d)
SCENE_NATIVES(AndroidModel3DInterface)

JNIEXPORT void JNICALL NI(AndroidModel3DInterface, _1setModel3DSceneControllerConfiguration)(JNIEnv *env, jclass cls, jlong ptr, jstring name, jboolean enable) {
    Model3D *m = (Model3D *)(intptr_t)ptr;
    char configuration[NAME_SIZE];
    copy_string(env, name, configuration, NAME_SIZE);
    for (int i = 0; i < 3; i++) {
        if (strcmp(configuration, MODEL3D_CONFIGURATIONS[i]) == 0) {
            m->configuration = i;
            m->picked = i == 0 ? -1 : 0;
        }
    }
}

JNIEXPORT void JNICALL NI(AndroidModel3DInterface, _1saveModel3DSceneControllerSatelliteConfiguration)(JNIEnv *env, jclass cls, jlong ptr, jstring configuration, jstring node) {
    Model3D *m = (Model3D *)(intptr_t)ptr;
    copy_string(env, configuration, m->saved_configuration, NAME_SIZE);
    copy_string(env, node, m->saved_node, NAME_SIZE);
}

JNIEXPORT jstring JNICALL NI(AndroidModel3DInterface, _1getModel3DSceneControllerPickedNode)(JNIEnv *env, jclass cls, jlong ptr) {
    Model3D *m = (Model3D *)(intptr_t)ptr;
    return (*env)->NewStringUTF(env, m->picked < 0 ? "" : MODEL3D_NODES[m->configuration][m->picked]);
}

/* ---------------------------------------------------------------------------------------------
 * Tracking: the simulation clock, the satellite over the orbit above and a ground station.
 * --------------------------------------------------------------------------------------------- */
static const struct { const char *name; double latitude, longitude; } STATIONS[] = {
    {"Kiruna", 67.857, 20.964},
    {"Maspalomas", 27.763, -15.634},
    {"Fucino", 41.978, 13.604},
    {"Gatineau", 45.585, -75.808},
    {"Prince Albert", 53.212, -105.929},
};
#define STATION_COUNT ((int)(sizeof(STATIONS) / sizeof(STATIONS[0])))

typedef struct {
    Base base;
    double julian_date;
    double time_scale;
    int station;
    char satellite[NAME_SIZE], navigation_center[NAME_SIZE];
} Tracking;

static void tracking_update_labels(JNIEnv *env, Tracking *t) {
    double latitude, longitude, azimuth, elevation;
    sub_satellite_point(t->julian_date, strstr(t->satellite, "2") != NULL, &latitude, &longitude);
    look_angles(STATIONS[t->station].latitude, STATIONS[t->station].longitude, latitude, longitude, &azimuth, &elevation);
    jstring station = (*env)->NewStringUTF(env, STATIONS[t->station].name);
    call_java(env, &t->base, "updateTrackingLabels", "(DDDDLjava/lang/String;D)V",
              latitude, longitude, azimuth, elevation, station, t->julian_date);
    (*env)->DeleteLocalRef(env, station);
}

static void tracking_frame(JNIEnv *env, SceneController *c, double seconds) {
    Tracking *t = (Tracking *)c;
    t->julian_date += seconds * t->time_scale / 86400.0;
    tracking_update_labels(env, t);
}

static void init_tracking(Tracking *t) {
    t->time_scale = 1.0;
    t->julian_date = JD_J2000;
    strcpy(t->navigation_center, "Earth");
    t->base.hooks.frame = tracking_frame;
}
COMMON_NATIVES(AndroidTrackingInterface, Tracking, init_tracking)
SCENE_NATIVES(AndroidTrackingInterface)

#define TRACKING(ptr) ((Tracking *)(intptr_t)(ptr))

JNIEXPORT void JNICALL NI(AndroidTrackingInterface, _1setTrackingSceneControllerActiveSatellite)(JNIEnv *env, jclass cls, jlong ptr, jstring name) {
    copy_string(env, name, TRACKING(ptr)->satellite, NAME_SIZE);
}

JNIEXPORT void JNICALL NI(AndroidTrackingInterface, _1setTrackingSceneControllerStartSimulationTime)(JNIEnv *env, jclass cls, jlong ptr, jint year, jint month, jint day, jint hour, jint minute, jint second) {
    TRACKING(ptr)->julian_date = julian_date(year, month, day, hour, minute, second);
}

JNIEXPORT void JNICALL NI(AndroidTrackingInterface, _1setTrackingSceneControllerNextStationActive)(JNIEnv *env, jclass cls, jlong ptr) {
    Tracking *t = TRACKING(ptr);
    t->station = (t->station + 1) % STATION_COUNT;
    tracking_update_labels(env, t);
}

JNIEXPORT void JNICALL NI(AndroidTrackingInterface, _1setTrackingSceneControllerPreviousStationActive)(JNIEnv *env, jclass cls, jlong ptr) {
    Tracking *t = TRACKING(ptr);
    t->station = (t->station + STATION_COUNT - 1) % STATION_COUNT;
    tracking_update_labels(env, t);
}

JNIEXPORT void JNICALL NI(AndroidTrackingInterface, _1setTrackingSceneControllerTrackingTimeScaleFactor)(JNIEnv *env, jclass cls, jlong ptr, jdouble factor) {
    TRACKING(ptr)->time_scale = factor;
    tracking_update_labels(env, TRACKING(ptr));
}

JNIEXPORT void JNICALL NI(AndroidTrackingInterface, _1setTrackingSceneControllerNavigationCenter)(JNIEnv *env, jclass cls, jlong ptr, jstring name) {
    copy_string(env, name, TRACKING(ptr)->navigation_center, NAME_SIZE);
    tracking_update_labels(env, TRACKING(ptr));
}

JNIEXPORT jlong JNICALL NI(AndroidTrackingInterface, _1getTrackingSceneControllerNumberOfStations)(JNIEnv *env, jclass cls, jlong ptr) {
    return STATION_COUNT;
}

JNIEXPORT jstring JNICALL NI(AndroidTrackingInterface, _1getTrackingSceneControllerStationName)(JNIEnv *env, jclass cls, jlong ptr, jlong index) {
    return (*env)->NewStringUTF(env, index >= 0 && index < STATION_COUNT ? STATIONS[index].name : "");
}

/* ---------------------------------------------------------------------------------------------
 * DataProducts: the orbits of the products, one of them selected.
 * --------------------------------------------------------------------------------------------- */
typedef struct {
    char name[NAME_SIZE];
    int from[6], to[6];
} Orbit;

typedef struct {
    Base base;
    char satellite[NAME_SIZE];
    Orbit *orbits;
    int count, selected;
} DataProducts;

static void init_data_products(DataProducts *d) {}
COMMON_NATIVES(AndroidDataProductsInterface, DataProducts, init_data_products)
SCENE_NATIVES(AndroidDataProductsInterface)

#define DATA_PRODUCTS(ptr) ((DataProducts *)(intptr_t)(ptr))

JNIEXPORT void JNICALL NI(AndroidDataProductsInterface, _1addDataProductsSceneControllerOrbit)(JNIEnv *env, jclass cls, jlong ptr, jstring name,
        jint fy, jint fmo, jint fd, jint fh, jint fmi, jint fs, jint ty, jint tmo, jint td, jint th, jint tmi, jint ts) {
    DataProducts *d = DATA_PRODUCTS(ptr);
    char held[NAME_SIZE];
    copy_string(env, name, held, NAME_SIZE);
    /* The screen builds its orbits anew, from the first, when it resumes: a product already held starts the list
     * again there, so each is held once, and the selection goes back to the first. */
    for (int i = 0; i < d->count; i++)
        if (strcmp(d->orbits[i].name, held) == 0) {
            d->count = i;
            d->selected = 0;
            break;
        }
    d->orbits = realloc(d->orbits, (d->count + 1) * sizeof(Orbit));
    Orbit *o = &d->orbits[d->count++];
    memcpy(o->name, held, NAME_SIZE);
    int from[6] = {fy, fmo, fd, fh, fmi, fs}, to[6] = {ty, tmo, td, th, tmi, ts};
    memcpy(o->from, from, sizeof(from));
    memcpy(o->to, to, sizeof(to));
}

JNIEXPORT void JNICALL NI(AndroidDataProductsInterface, _1setDataProductsSceneControllerActiveSatellite)(JNIEnv *env, jclass cls, jlong ptr, jstring name) {
    copy_string(env, name, DATA_PRODUCTS(ptr)->satellite, NAME_SIZE);
}

static void data_products_select(JNIEnv *env, DataProducts *d, int step) {
    if (d->count == 0) return;
    d->selected = (d->selected + step + d->count) % d->count;
    Orbit *o = &d->orbits[d->selected];
    jstring name = (*env)->NewStringUTF(env, o->name);
    call_java(env, &d->base, "selectedDataProductChanged", "(Ljava/lang/String;IIIIIIIIIIII)V", name,
              o->from[0], o->from[1], o->from[2], o->from[3], o->from[4], o->from[5],
              o->to[0], o->to[1], o->to[2], o->to[3], o->to[4], o->to[5]);
    (*env)->DeleteLocalRef(env, name);
}

JNIEXPORT void JNICALL NI(AndroidDataProductsInterface, _1selectDataProductsSceneControllerNextDataProducts)(JNIEnv *env, jclass cls, jlong ptr) {
    data_products_select(env, DATA_PRODUCTS(ptr), 1);
}

JNIEXPORT void JNICALL NI(AndroidDataProductsInterface, _1selectDataProductsSceneControllerPreviousDataProducts)(JNIEnv *env, jclass cls, jlong ptr) {
    data_products_select(env, DATA_PRODUCTS(ptr), -1);
}

/* ---------------------------------------------------------------------------------------------
 * CloudAreaSelection: an area (centre moved by touch, radius in percent of 30 degrees) and the
 * products whose ground track passes through it.
 * --------------------------------------------------------------------------------------------- */
#define AREA_MAX_RADIUS_DEGREES 30.0

typedef struct {
    char name[NAME_SIZE];
    double start, end;      /* seconds since 1970 */
} AreaProduct;

typedef struct {
    Base base;
    char satellite[NAME_SIZE];
    char *tle_history;
    float radius_percentage, latitude, longitude;
    float touch_x, touch_y;
    int show_area;
    AreaProduct *products;
    int count;
} AreaSelection;

static int area_selects(AreaSelection *a, AreaProduct *p) {
    int ers2 = strstr(a->satellite, "2") != NULL;
    double radius = a->radius_percentage / 100.0 * AREA_MAX_RADIUS_DEGREES;
    for (double t = p->start; t <= p->end; t += 30.0) {
        double latitude, longitude;
        sub_satellite_point(t / 86400.0 + JD_UNIX_EPOCH, ers2, &latitude, &longitude);
        if (angular_distance(latitude, longitude, a->latitude, a->longitude) <= radius) return 1;
    }
    return 0;
}

static void area_touch(JNIEnv *env, SceneController *c, int phase, float x, float y, int tap_count) {
    AreaSelection *a = (AreaSelection *)c;
    if (phase == TOUCH_MOVED && a->base.scene && a->base.scene->width > 0 && a->base.scene->height > 0) {
        a->longitude = (float)wrap180(a->longitude + (x - a->touch_x) / a->base.scene->width * 360.0);
        a->latitude = fmaxf(-90.f, fminf(90.f, a->latitude - (y - a->touch_y) / a->base.scene->height * 180.f));
        call_java(env, &a->base, "updateGeoAreaLatLonLabels", "(FF)V", (double)a->latitude, (double)a->longitude);
    }
    if (phase != TOUCH_SUBMIT) {
        a->touch_x = x;
        a->touch_y = y;
    }
}

static void init_area_selection(AreaSelection *a) {
    a->radius_percentage = 50;
    a->base.hooks.touch = area_touch;
}
COMMON_NATIVES(AndroidCloudAreaSelectionInterface, AreaSelection, init_area_selection)
SCENE_NATIVES(AndroidCloudAreaSelectionInterface)

#define AREA(ptr) ((AreaSelection *)(intptr_t)(ptr))

JNIEXPORT void JNICALL NI(AndroidCloudAreaSelectionInterface, _1setCloudAreaSelectionSceneControllerTLEHistory)(JNIEnv *env, jclass cls, jlong ptr, jstring history) {
    AreaSelection *a = AREA(ptr);
    const char *chars = (*env)->GetStringUTFChars(env, history, NULL);
    free(a->tle_history);
    a->tle_history = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, history, chars);
}

JNIEXPORT void JNICALL NI(AndroidCloudAreaSelectionInterface, _1setCloudAreaSelectionActiveSatellite)(JNIEnv *env, jclass cls, jlong ptr, jstring name) {
    copy_string(env, name, AREA(ptr)->satellite, NAME_SIZE);
}

JNIEXPORT void JNICALL NI(AndroidCloudAreaSelectionInterface, _1setCloudAreaSelectionAreaRadiusInPercentage)(JNIEnv *env, jclass cls, jlong ptr, jfloat percentage) {
    AREA(ptr)->radius_percentage = percentage;
}

JNIEXPORT jfloat JNICALL NI(AndroidCloudAreaSelectionInterface, _1getCloudAreaSelectionGeoAreaLatitude)(JNIEnv *env, jclass cls, jlong ptr) {
    return AREA(ptr)->latitude;
}

JNIEXPORT jfloat JNICALL NI(AndroidCloudAreaSelectionInterface, _1getCloudAreaSelectionGeoAreaLongitude)(JNIEnv *env, jclass cls, jlong ptr) {
    return AREA(ptr)->longitude;
}

JNIEXPORT void JNICALL NI(AndroidCloudAreaSelectionInterface, _1showCloudAreaSelectionGeoAreaModel)(JNIEnv *env, jclass cls, jlong ptr, jboolean show) {
    AREA(ptr)->show_area = show;
}

JNIEXPORT void JNICALL NI(AndroidCloudAreaSelectionInterface, _1clearCloudAreaSelectionOrbitsModel)(JNIEnv *env, jclass cls, jlong ptr) {
    AREA(ptr)->count = 0;
}

JNIEXPORT jboolean JNICALL NI(AndroidCloudAreaSelectionInterface, _1addCloudAreaSelectionProduct)(JNIEnv *env, jclass cls, jlong ptr, jstring name, jdouble start, jdouble end) {
    AreaSelection *a = AREA(ptr);
    a->products = realloc(a->products, (a->count + 1) * sizeof(AreaProduct));
    AreaProduct *p = &a->products[a->count++];
    copy_string(env, name, p->name, NAME_SIZE);
    p->start = start;
    p->end = end;
    return area_selects(a, p) ? JNI_TRUE : JNI_FALSE;
}

/* The index-th selected product, or NULL. */
static AreaProduct *area_selected(AreaSelection *a, int index) {
    for (int i = 0; i < a->count; i++)
        if (area_selects(a, &a->products[i]) && index-- == 0) return &a->products[i];
    return NULL;
}

JNIEXPORT jint JNICALL NI(AndroidCloudAreaSelectionInterface, _1getcloudAreaSelectionSelectedProductNamesCount)(JNIEnv *env, jclass cls, jlong ptr) {
    int count = 0;
    while (area_selected(AREA(ptr), count)) count++;
    return count;
}

JNIEXPORT jstring JNICALL NI(AndroidCloudAreaSelectionInterface, _1getCloudAreaSelectionSelectedProductName)(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    AreaProduct *p = area_selected(AREA(ptr), index);
    return (*env)->NewStringUTF(env, p ? p->name : "");
}

/* ---------------------------------------------------------------------------------------------
 * DataVisualization: the product file (big-endian, as java.io.DataOutputStream writes it):
 * short V; V times: byte type ('s' or 'i'), float scale_unit, int fill, int min_threshold,
 * int max_threshold, name, unit name and description (writeUTF); int N; N times:
 * int time_in_seconds, float latitude, float longitude, then V raw values (short or int).
 * --------------------------------------------------------------------------------------------- */
typedef struct {
    char type;
    float scale_unit;
    int32_t fill, min_threshold, max_threshold;
    char name[NAME_SIZE], unit[NAME_SIZE], description[NAME_SIZE];
    int32_t *values;
} Variable;

typedef struct {
    Base base;
    Variable *all;              /* every variable of the file */
    int all_count;
    Variable *kept;             /* those whose values are kept: all, or the optical one */
    int kept_count;
    int n;
    int32_t *times;
    float *latitudes, *longitudes;
    float *colors;              /* r, g, b, a per value */
    int color_count;
    int32_t *map_indices;       /* y, x, index triples */
    int map_count;
    int model_variable, cursor_index;
    float min_value, max_value, z_scale;
} Visualization;

typedef struct { const uint8_t *p; size_t size, pos; int ok; } Reader;

static uint32_t read_bytes(Reader *r, int count) {
    uint32_t v = 0;
    if (r->pos + count > r->size) { r->ok = 0; return 0; }
    for (int i = 0; i < count; i++) v = (v << 8) | r->p[r->pos++];
    return v;
}

static float read_float(Reader *r) {
    uint32_t bits = read_bytes(r, 4);
    float f;
    memcpy(&f, &bits, 4);
    return f;
}

static void read_utf(Reader *r, char *out) {
    uint32_t length = read_bytes(r, 2);
    if (r->pos + length > r->size) { r->ok = 0; out[0] = 0; return; }
    size_t copied = length < NAME_SIZE - 1 ? length : NAME_SIZE - 1;
    memcpy(out, r->p + r->pos, copied);
    out[copied] = 0;
    r->pos += length;
}

static void visualization_clear(Visualization *v) {
    for (int i = 0; i < v->all_count; i++) free(v->all[i].values);
    if (v->kept != v->all) {
        for (int i = 0; i < v->kept_count; i++) free(v->kept[i].values);
        free(v->kept);
    }
    free(v->all);
    free(v->times);
    free(v->latitudes);
    free(v->longitudes);
    v->all = v->kept = NULL;
    v->all_count = v->kept_count = v->n = 0;
    v->times = NULL;
    v->latitudes = v->longitudes = NULL;
}

/* Parses the product; keep < 0 keeps every variable, else only the one at keep. */
static void visualization_parse(JNIEnv *env, Visualization *v, jbyteArray data, jint length, int keep) {
    visualization_clear(v);
    jsize size = (*env)->GetArrayLength(env, data);
    if (length > size) length = size;
    uint8_t *bytes = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)bytes);
    Reader r = {bytes, (size_t)length, 0, 1};

    int count = (int16_t)read_bytes(&r, 2);
    if (count < 0) count = 0;
    v->all = calloc(count ? count : 1, sizeof(Variable));
    for (int i = 0; i < count && r.ok; i++) {
        Variable *var = &v->all[i];
        var->type = (char)read_bytes(&r, 1);
        var->scale_unit = read_float(&r);
        var->fill = (int32_t)read_bytes(&r, 4);
        var->min_threshold = (int32_t)read_bytes(&r, 4);
        var->max_threshold = (int32_t)read_bytes(&r, 4);
        read_utf(&r, var->name);
        read_utf(&r, var->unit);
        read_utf(&r, var->description);
    }
    int n = (int32_t)read_bytes(&r, 4);
    if (!r.ok || n < 0) n = 0;
    v->all_count = count;
    v->times = calloc(n ? n : 1, sizeof(int32_t));
    v->latitudes = calloc(n ? n : 1, sizeof(float));
    v->longitudes = calloc(n ? n : 1, sizeof(float));
    for (int i = 0; i < count; i++) v->all[i].values = calloc(n ? n : 1, sizeof(int32_t));
    int read = 0;
    for (; read < n && r.ok; read++) {
        v->times[read] = (int32_t)read_bytes(&r, 4);
        v->latitudes[read] = read_float(&r);
        v->longitudes[read] = read_float(&r);
        for (int k = 0; k < count; k++)
            v->all[k].values[read] = v->all[k].type == 's' ? (int16_t)read_bytes(&r, 2) : (int32_t)read_bytes(&r, 4);
    }
    v->n = r.ok ? read : read - 1;
    if (v->n < 0) v->n = 0;
    free(bytes);

    if (keep < 0) {
        v->kept = v->all;
        v->kept_count = count;
    } else if (keep < count) {
        v->kept = malloc(sizeof(Variable));
        v->kept[0] = v->all[keep];
        v->kept[0].values = malloc((v->n ? v->n : 1) * sizeof(int32_t));
        memcpy(v->kept[0].values, v->all[keep].values, v->n * sizeof(int32_t));
        v->kept_count = 1;
    } else {
        v->kept = calloc(1, sizeof(Variable));
        v->kept_count = 0;
    }
}

static void init_visualization(Visualization *v) {}
COMMON_NATIVES(AndroidDataVisualizationInterface, Visualization, init_visualization)
SCENE_NATIVES(AndroidDataVisualizationInterface)

#define VIS(ptr) ((Visualization *)(intptr_t)(ptr))
static Variable EMPTY_VARIABLE;
static Variable *kept_variable(jlong ptr, int index) {
    Visualization *v = VIS(ptr);
    return index >= 0 && index < v->kept_count ? &v->kept[index] : &EMPTY_VARIABLE;
}
static Variable *any_variable(jlong ptr, int index) {
    Visualization *v = VIS(ptr);
    return index >= 0 && index < v->all_count ? &v->all[index] : &EMPTY_VARIABLE;
}
static int32_t value_of(jlong ptr, int type, int index) {
    Variable *var = kept_variable(ptr, type);
    return var->values && index >= 0 && index < VIS(ptr)->n ? var->values[index] : 0;
}
static int valid_index(jlong ptr, int index) { return index >= 0 && index < VIS(ptr)->n; }

JNIEXPORT void JNICALL NI(AndroidDataVisualizationInterface, _1parseDataVisualizationProductData)(JNIEnv *env, jclass cls, jlong ptr, jbyteArray data, jint length) {
    visualization_parse(env, VIS(ptr), data, length, -1);
}

JNIEXPORT void JNICALL NI(AndroidDataVisualizationInterface, _1parseDataVisualizationOpticalProductData)(JNIEnv *env, jclass cls, jlong ptr, jbyteArray data, jint length, jint var_index) {
    visualization_parse(env, VIS(ptr), data, length, var_index);
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductValueCount)(JNIEnv *env, jclass cls, jlong ptr) {
    return VIS(ptr)->n;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableTypeCount)(JNIEnv *env, jclass cls, jlong ptr) {
    return VIS(ptr)->kept_count;
}

JNIEXPORT jlong JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableValue)(JNIEnv *env, jclass cls, jlong ptr, jint type, jint index) {
    return value_of(ptr, type, index);
}

JNIEXPORT jchar JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableTypeDescriptor)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return kept_variable(ptr, type)->type;
}

JNIEXPORT jfloat JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableValueAsFloat)(JNIEnv *env, jclass cls, jlong ptr, jint type, jint index) {
    return (float)value_of(ptr, type, index);
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableValueAsInt)(JNIEnv *env, jclass cls, jlong ptr, jint type, jint index) {
    return value_of(ptr, type, index);
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableValueParseShortAsInt)(JNIEnv *env, jclass cls, jlong ptr, jint type, jint index) {
    return (int16_t)value_of(ptr, type, index);
}

JNIEXPORT jfloat JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductValueLatitude)(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    return valid_index(ptr, index) ? VIS(ptr)->latitudes[index] : 0;
}

JNIEXPORT jfloat JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductValueLongitude)(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    return valid_index(ptr, index) ? VIS(ptr)->longitudes[index] : 0;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductValueTimeInSeconds)(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    return valid_index(ptr, index) ? VIS(ptr)->times[index] : 0;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductValueHours)(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    return valid_index(ptr, index) ? VIS(ptr)->times[index] / 3600 % 24 : 0;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductValueMinutes)(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    return valid_index(ptr, index) ? VIS(ptr)->times[index] / 60 % 60 : 0;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductValueSeconds)(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    return valid_index(ptr, index) ? VIS(ptr)->times[index] % 60 : 0;
}

JNIEXPORT jfloat JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableScaleUnitAsFloat)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return kept_variable(ptr, type)->scale_unit;
}

JNIEXPORT jstring JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableName)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return (*env)->NewStringUTF(env, kept_variable(ptr, type)->name);
}

JNIEXPORT jstring JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableUnitName)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return (*env)->NewStringUTF(env, kept_variable(ptr, type)->unit);
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableSizeinBytes)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return kept_variable(ptr, type)->type == 's' ? 2 : 4;
}

JNIEXPORT jstring JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableDescription)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return (*env)->NewStringUTF(env, kept_variable(ptr, type)->description);
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableFillValueAsInt)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return kept_variable(ptr, type)->fill;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableFillValueParseShortAsInt)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return (int16_t)kept_variable(ptr, type)->fill;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableMaxThresholdAsInt)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return kept_variable(ptr, type)->max_threshold;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableMinThresholdAsInt)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return kept_variable(ptr, type)->min_threshold;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableMaxThresholdParseShortAsInt)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return (int16_t)kept_variable(ptr, type)->max_threshold;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationProductVariableMinThresholdParseShortAsInt)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return (int16_t)kept_variable(ptr, type)->min_threshold;
}

/* Optical: the variable list (count, names, descriptions) is the file's; the rest is about the
 * variable that the optical parse kept, at index 0. */
JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationOpticalProductVariableTypeCount)(JNIEnv *env, jclass cls, jlong ptr) {
    return VIS(ptr)->all_count;
}

JNIEXPORT jstring JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationOpticalProductVariableName)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return (*env)->NewStringUTF(env, any_variable(ptr, type)->name);
}

JNIEXPORT jstring JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationOpticalProductVariableDescription)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return (*env)->NewStringUTF(env, any_variable(ptr, type)->description);
}

JNIEXPORT jchar JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationOpticalProductVariableTypeDescriptor)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return kept_variable(ptr, type)->type;
}

JNIEXPORT jfloat JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationOpticalProductVariableScaleUnit)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return kept_variable(ptr, type)->scale_unit;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationOpticalProductVariableFillValueAsInt)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return kept_variable(ptr, type)->fill;
}

JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationOpticalProductVariableFillValueParseShortAsInt)(JNIEnv *env, jclass cls, jlong ptr, jint type) {
    return (int16_t)kept_variable(ptr, type)->fill;
}

/* The 3D model and cursor draw nothing here: they keep what they are given. */
static void keep_model(jlong ptr, int variable, int cursor, float min_value, float max_value, float z_scale) {
    Visualization *v = VIS(ptr);
    if (variable >= 0) v->model_variable = variable;
    if (cursor >= 0) v->cursor_index = cursor;
    v->min_value = min_value;
    v->max_value = max_value;
    v->z_scale = z_scale;
}

JNIEXPORT void JNICALL NI(AndroidDataVisualizationInterface, _1makeDataVisualization3dProductVariableModel)(JNIEnv *env, jclass cls, jlong ptr, jint variable) {
    VIS(ptr)->model_variable = variable;
}

JNIEXPORT void JNICALL NI(AndroidDataVisualizationInterface, _1updateDataVisualization3dProductVariableValues)(JNIEnv *env, jclass cls, jlong ptr, jint type, jfloat min_value, jfloat max_value, jfloat z_scale) {
    keep_model(ptr, type, -1, min_value, max_value, z_scale);
}

JNIEXPORT void JNICALL NI(AndroidDataVisualizationInterface, _1updateDataVisualizationProductVariable3dCursor)(JNIEnv *env, jclass cls, jlong ptr, jint index, jfloat min_value, jfloat max_value, jfloat z_scale) {
    keep_model(ptr, -1, index, min_value, max_value, z_scale);
}

JNIEXPORT void JNICALL NI(AndroidDataVisualizationInterface, _1makeDataVisualization3dOpticalProductVariableModel)(JNIEnv *env, jclass cls, jlong ptr, jint variable) {
    VIS(ptr)->model_variable = variable;
}

JNIEXPORT void JNICALL NI(AndroidDataVisualizationInterface, _1updateDataVisualization3dOpticalProductVariableValues)(JNIEnv *env, jclass cls, jlong ptr, jint type, jfloat min_value, jfloat max_value, jfloat z_scale) {
    keep_model(ptr, type, -1, min_value, max_value, z_scale);
}

JNIEXPORT void JNICALL NI(AndroidDataVisualizationInterface, _1updateDataVisualizationOpticalProductVariable3dCursor)(JNIEnv *env, jclass cls, jlong ptr, jint index, jfloat min_value, jfloat max_value, jfloat z_scale) {
    keep_model(ptr, -1, index, min_value, max_value, z_scale);
}

JNIEXPORT void JNICALL NI(AndroidDataVisualizationInterface, _1setDataVisualization3dOpticalVariableColorsItem)(JNIEnv *env, jclass cls, jlong ptr, jint index, jfloat r, jfloat g, jfloat b, jfloat a) {
    Visualization *v = VIS(ptr);
    if (index < 0) return;
    if (index >= v->color_count) {
        v->colors = realloc(v->colors, (index + 1) * 4 * sizeof(float));
        memset(v->colors + v->color_count * 4, 0, (index + 1 - v->color_count) * 4 * sizeof(float));
        v->color_count = index + 1;
    }
    float rgba[4] = {r, g, b, a};
    memcpy(v->colors + index * 4, rgba, sizeof(rgba));
}

JNIEXPORT void JNICALL NI(AndroidDataVisualizationInterface, _1setDataVisualization2dMapIndicesValue)(JNIEnv *env, jclass cls, jlong ptr, jint y, jint x, jint index) {
    Visualization *v = VIS(ptr);
    v->map_indices = realloc(v->map_indices, (v->map_count + 1) * 3 * sizeof(int32_t));
    int32_t triple[3] = {y, x, index};
    memcpy(v->map_indices + v->map_count++ * 3, triple, sizeof(triple));
}

/* The index of the value nearest to the place. */
JNIEXPORT jint JNICALL NI(AndroidDataVisualizationInterface, _1getDataVisualizationOpticalValueIndexFromGeoCoords)(JNIEnv *env, jclass cls, jlong ptr, jdouble latitude, jdouble longitude) {
    Visualization *v = VIS(ptr);
    int nearest = 0;
    double best = 1e9;
    for (int i = 0; i < v->n; i++) {
        double d = angular_distance(latitude, longitude, v->latitudes[i], v->longitudes[i]);
        if (d < best) { best = d; nearest = i; }
    }
    return nearest;
}
