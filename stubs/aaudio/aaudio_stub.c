/*
 * Stand-in for Android's libaaudio on a machine without an audio device (see aaudio/AAudio.h).
 * An input stream paces like a device, a read of N frames taking N / sample rate seconds, and
 * delivers the raw float32 samples of the file named by AAUDIO_STUB_INPUT, then silence (silence
 * throughout when it is unset). An output stream appends the float32 frames that it is given to the
 * file named by AAUDIO_STUB_OUTPUT, and drops them when it is unset. A stream reports the device id
 * it was opened on.
 */
#include <aaudio/AAudio.h>

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct AAudioStreamBuilderStruct {
    aaudio_direction_t direction;
    int32_t deviceId;
    aaudio_format_t format;
    int32_t channelCount;
    int32_t sampleRate;
};

struct AAudioStreamStruct {
    aaudio_direction_t direction;
    int32_t deviceId;
    int32_t channelCount;
    int32_t sampleRate;
    FILE *file;
    int started;
    struct timespec due;
};

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder **builder) {
    *builder = calloc(1, sizeof(AAudioStreamBuilder));
    if (*builder == NULL) return AAUDIO_ERROR_ILLEGAL_ARGUMENT;
    (*builder)->format = AAUDIO_FORMAT_PCM_FLOAT;
    (*builder)->channelCount = 1;
    (*builder)->sampleRate = 48000;
    return AAUDIO_OK;
}

void AAudioStreamBuilder_setDeviceId(AAudioStreamBuilder *builder, int32_t deviceId) { builder->deviceId = deviceId; }
void AAudioStreamBuilder_setDirection(AAudioStreamBuilder *builder, aaudio_direction_t direction) { builder->direction = direction; }
void AAudioStreamBuilder_setFormat(AAudioStreamBuilder *builder, aaudio_format_t format) { builder->format = format; }
void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder *builder, int32_t channelCount) { builder->channelCount = channelCount; }
void AAudioStreamBuilder_setSampleRate(AAudioStreamBuilder *builder, int32_t sampleRate) { builder->sampleRate = sampleRate; }

aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder *builder, AAudioStream **stream) {
    /* Only float samples are handled here. */
    if (builder->format != AAUDIO_FORMAT_PCM_FLOAT || builder->channelCount < 1 || builder->sampleRate < 1) {
        return AAUDIO_ERROR_ILLEGAL_ARGUMENT;
    }
    AAudioStream *s = calloc(1, sizeof(AAudioStream));
    if (s == NULL) return AAUDIO_ERROR_ILLEGAL_ARGUMENT;
    s->direction = builder->direction;
    s->deviceId = builder->deviceId;
    s->channelCount = builder->channelCount;
    s->sampleRate = builder->sampleRate;
    const char *path = getenv(s->direction == AAUDIO_DIRECTION_INPUT ? "AAUDIO_STUB_INPUT" : "AAUDIO_STUB_OUTPUT");
    if (path != NULL && *path != '\0') {
        s->file = fopen(path, s->direction == AAUDIO_DIRECTION_INPUT ? "rb" : "ab");
    }
    *stream = s;
    return AAUDIO_OK;
}

aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder *builder) {
    free(builder);
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_requestStart(AAudioStream *stream) {
    clock_gettime(CLOCK_MONOTONIC, &stream->due);
    stream->started = 1;
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_requestStop(AAudioStream *stream) {
    stream->started = 0;
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_close(AAudioStream *stream) {
    if (stream->file != NULL) fclose(stream->file);
    free(stream);
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_read(AAudioStream *stream, void *buffer, int32_t numFrames, int64_t timeoutNanoseconds) {
    (void) timeoutNanoseconds;
    if (!stream->started || stream->direction != AAUDIO_DIRECTION_INPUT) return AAUDIO_ERROR_INVALID_STATE;

    /* The frames are ready once the device would have recorded them. */
    long long ns = stream->due.tv_nsec + (long long) numFrames * 1000000000LL / stream->sampleRate;
    stream->due.tv_sec += ns / 1000000000LL;
    stream->due.tv_nsec = ns % 1000000000LL;
    clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &stream->due, NULL);

    size_t samples = (size_t) numFrames * stream->channelCount;
    size_t got = stream->file != NULL ? fread(buffer, sizeof(float), samples, stream->file) : 0;
    memset((float *) buffer + got, 0, (samples - got) * sizeof(float));
    return numFrames;
}

aaudio_result_t AAudioStream_write(AAudioStream *stream, const void *buffer, int32_t numFrames, int64_t timeoutNanoseconds) {
    (void) timeoutNanoseconds;
    if (!stream->started || stream->direction != AAUDIO_DIRECTION_OUTPUT) return AAUDIO_ERROR_INVALID_STATE;
    if (stream->file != NULL) fwrite(buffer, sizeof(float) * stream->channelCount, numFrames, stream->file);
    return numFrames;
}

int32_t AAudioStream_getDeviceId(AAudioStream *stream) {
    return stream->deviceId;
}
