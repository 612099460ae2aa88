/*
 * The native echo engine of com.jalmetec.hearing.aid.EchoEngine: plays the microphone in the
 * headphones through AAudio, the left ear through bands 0 to 2 and the right ear through bands 3 to
 * 5 (low, middle, high), each band times its gain and the sum times the volume gain. The echo runs
 * on its own thread and never calls into Java.
 */
#include <aaudio/AAudio.h>
#include <jni.h>

#include <math.h>
#include <pthread.h>
#include <stdlib.h>

#define SAMPLE_RATE 48000
#define BLOCK_FRAMES 192
#define TIMEOUT_NS 100000000LL
/* The crossover: low below 500 Hz, high above 2000 Hz, middle the rest. */
#define LOW_CUTOFF_HZ 500.0
#define HIGH_CUTOFF_HZ 2000.0

typedef struct {
    AAudioStream *input;
    AAudioStream *output;
    pthread_t thread;
    int running;
    pthread_mutex_t lock;
    float volume;
    float gains[6];
} Engine;

/* The devices of the running streams, for the static queries; 0 when none runs. */
static pthread_mutex_t devices_lock = PTHREAD_MUTEX_INITIALIZER;
static int32_t input_device = AAUDIO_UNSPECIFIED;
static int32_t output_device = AAUDIO_UNSPECIFIED;

static void set_devices(int32_t input, int32_t output) {
    pthread_mutex_lock(&devices_lock);
    input_device = input;
    output_device = output;
    pthread_mutex_unlock(&devices_lock);
}

static void *echo_loop(void *arg) {
    Engine *engine = arg;
    const float low_coefficient = (float) (1.0 - exp(-2.0 * M_PI * LOW_CUTOFF_HZ / SAMPLE_RATE));
    const float high_coefficient = (float) (1.0 - exp(-2.0 * M_PI * HIGH_CUTOFF_HZ / SAMPLE_RATE));
    float low_state = 0.0f;
    float high_state = 0.0f;
    float in[BLOCK_FRAMES];
    float out[2 * BLOCK_FRAMES];

    while (__atomic_load_n(&engine->running, __ATOMIC_ACQUIRE)) {
        aaudio_result_t frames = AAudioStream_read(engine->input, in, BLOCK_FRAMES, TIMEOUT_NS);
        if (frames < 0) break;

        float volume;
        float gains[6];
        pthread_mutex_lock(&engine->lock);
        volume = engine->volume;
        for (int i = 0; i < 6; i++) gains[i] = engine->gains[i];
        pthread_mutex_unlock(&engine->lock);

        for (int i = 0; i < frames; i++) {
            float x = in[i];
            low_state += low_coefficient * (x - low_state);
            high_state += high_coefficient * (x - high_state);
            float low = low_state;
            float middle = high_state - low_state;
            float high = x - high_state;
            out[2 * i] = volume * (gains[0] * low + gains[1] * middle + gains[2] * high);
            out[2 * i + 1] = volume * (gains[3] * low + gains[4] * middle + gains[5] * high);
        }
        if (frames > 0) AAudioStream_write(engine->output, out, frames, TIMEOUT_NS);
    }
    return NULL;
}

static void close_streams(Engine *engine) {
    if (engine->running) {
        __atomic_store_n(&engine->running, 0, __ATOMIC_RELEASE);
        pthread_join(engine->thread, NULL);
        set_devices(AAUDIO_UNSPECIFIED, AAUDIO_UNSPECIFIED);
    }
    if (engine->input != NULL) {
        AAudioStream_requestStop(engine->input);
        AAudioStream_close(engine->input);
        engine->input = NULL;
    }
    if (engine->output != NULL) {
        AAudioStream_requestStop(engine->output);
        AAudioStream_close(engine->output);
        engine->output = NULL;
    }
}

static AAudioStream *open_stream(aaudio_direction_t direction, int32_t device_id, int32_t channels) {
    AAudioStreamBuilder *builder = NULL;
    AAudioStream *stream = NULL;
    if (AAudio_createStreamBuilder(&builder) != AAUDIO_OK) return NULL;
    AAudioStreamBuilder_setDirection(builder, direction);
    AAudioStreamBuilder_setDeviceId(builder, device_id);
    AAudioStreamBuilder_setFormat(builder, AAUDIO_FORMAT_PCM_FLOAT);
    AAudioStreamBuilder_setChannelCount(builder, channels);
    AAudioStreamBuilder_setSampleRate(builder, SAMPLE_RATE);
    if (AAudioStreamBuilder_openStream(builder, &stream) != AAUDIO_OK) stream = NULL;
    AAudioStreamBuilder_delete(builder);
    return stream;
}

JNIEXPORT jlong JNICALL Java_com_jalmetec_hearing_aid_EchoEngine_nativeCreate(JNIEnv *env, jobject thiz) {
    Engine *engine = calloc(1, sizeof(Engine));
    if (engine == NULL) return 0;
    pthread_mutex_init(&engine->lock, NULL);
    engine->volume = 1.0f;
    for (int i = 0; i < 6; i++) engine->gains[i] = 1.0f;
    return (jlong) (intptr_t) engine;
}

JNIEXPORT void JNICALL Java_com_jalmetec_hearing_aid_EchoEngine_nativeRelease(JNIEnv *env, jobject thiz, jlong handle) {
    Engine *engine = (Engine *) (intptr_t) handle;
    if (engine == NULL) return;
    close_streams(engine);
    pthread_mutex_destroy(&engine->lock);
    free(engine);
}

JNIEXPORT jboolean JNICALL Java_com_jalmetec_hearing_aid_EchoEngine_nativeConfigure(JNIEnv *env, jobject thiz, jlong handle,
        jboolean bbasicstreamsinit, jboolean brecordingdeviceset, jint irecordingdeviceid,
        jboolean bplaybackdeviceset, jint iplaybackdeviceid) {
    Engine *engine = (Engine *) (intptr_t) handle;
    if (engine == NULL) return JNI_FALSE;
    close_streams(engine);
    if (!bbasicstreamsinit) return JNI_FALSE;

    engine->input = open_stream(AAUDIO_DIRECTION_INPUT, brecordingdeviceset ? irecordingdeviceid : AAUDIO_UNSPECIFIED, 1);
    engine->output = open_stream(AAUDIO_DIRECTION_OUTPUT, bplaybackdeviceset ? iplaybackdeviceid : AAUDIO_UNSPECIFIED, 2);
    if (engine->input == NULL || engine->output == NULL
            || AAudioStream_requestStart(engine->input) != AAUDIO_OK
            || AAudioStream_requestStart(engine->output) != AAUDIO_OK) {
        close_streams(engine);
        return JNI_FALSE;
    }

    engine->running = 1;
    if (pthread_create(&engine->thread, NULL, echo_loop, engine) != 0) {
        engine->running = 0;
        close_streams(engine);
        return JNI_FALSE;
    }
    set_devices(AAudioStream_getDeviceId(engine->input), AAudioStream_getDeviceId(engine->output));
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_jalmetec_hearing_aid_EchoEngine_nativeGetInputDevice(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&devices_lock);
    jint device = input_device;
    pthread_mutex_unlock(&devices_lock);
    return device;
}

JNIEXPORT jint JNICALL Java_com_jalmetec_hearing_aid_EchoEngine_nativeGetOutputDevice(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&devices_lock);
    jint device = output_device;
    pthread_mutex_unlock(&devices_lock);
    return device;
}

JNIEXPORT void JNICALL Java_com_jalmetec_hearing_aid_EchoEngine_nativeSetVolume(JNIEnv *env, jobject thiz, jlong handle, jfloat fvolume) {
    Engine *engine = (Engine *) (intptr_t) handle;
    if (engine == NULL) return;
    pthread_mutex_lock(&engine->lock);
    engine->volume = fvolume;
    pthread_mutex_unlock(&engine->lock);
}

JNIEXPORT void JNICALL Java_com_jalmetec_hearing_aid_EchoEngine_nativeSetEqualizer(JNIEnv *env, jobject thiz, jlong handle,
        jfloat fband1, jfloat fband2, jfloat fband3, jfloat fband4, jfloat fband5, jfloat fband6) {
    Engine *engine = (Engine *) (intptr_t) handle;
    if (engine == NULL) return;
    pthread_mutex_lock(&engine->lock);
    engine->gains[0] = fband1;
    engine->gains[1] = fband2;
    engine->gains[2] = fband3;
    engine->gains[3] = fband4;
    engine->gains[4] = fband5;
    engine->gains[5] = fband6;
    pthread_mutex_unlock(&engine->lock);
}
