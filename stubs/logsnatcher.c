/*
 * Stand-in for the native library "logsnatcher" that com.miletro.android.anrtools.LogSnatcher loads.
 * The device log that the real library reads does not exist off a device: this one keeps a buffer
 * of the size given to startJNI, fills it with what is written to this process's standard error
 * while it runs, and hands that back from getLogsJNI.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static char *buffer;
static int capacity, length;
static int saved_stderr = -1, pipe_read = -1;
static pthread_t reader;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Keeps the newest bytes: once the buffer is full the oldest ones make room. */
static void keep(const char *data, int n) {
    pthread_mutex_lock(&lock);
    if (n >= capacity) {
        memcpy(buffer, data + n - capacity, capacity);
        length = capacity;
    } else {
        if (length + n > capacity) {
            int drop = length + n - capacity;
            memmove(buffer, buffer + drop, length - drop);
            length -= drop;
        }
        memcpy(buffer + length, data, n);
        length += n;
    }
    pthread_mutex_unlock(&lock);
}

static void *read_log(void *unused) {
    char chunk[4096];
    ssize_t n;
    while ((n = read(pipe_read, chunk, sizeof chunk)) > 0) {
        if (saved_stderr >= 0) write(saved_stderr, chunk, n);
        keep(chunk, (int) n);
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_miletro_android_anrtools_LogSnatcher_startJNI(JNIEnv *env, jobject self, jint size) {
    int fds[2];
    if (buffer != NULL || size <= 0 || pipe(fds) != 0) return;
    buffer = malloc(size);
    capacity = size;
    length = 0;
    saved_stderr = dup(STDERR_FILENO);
    dup2(fds[1], STDERR_FILENO);
    close(fds[1]);
    pipe_read = fds[0];
    pthread_create(&reader, NULL, read_log, NULL);
}

JNIEXPORT void JNICALL Java_com_miletro_android_anrtools_LogSnatcher_stopJNI(JNIEnv *env, jobject self) {
    if (buffer == NULL) return;
    dup2(saved_stderr, STDERR_FILENO);
    pthread_join(reader, NULL);
    close(pipe_read);
    close(saved_stderr);
    saved_stderr = pipe_read = -1;
    pthread_mutex_lock(&lock);
    free(buffer);
    buffer = NULL;
    capacity = length = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_miletro_android_anrtools_LogSnatcher_getCurrentTotalBufferSizeJNI(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int n = length;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jstring JNICALL Java_com_miletro_android_anrtools_LogSnatcher_getLogsJNI(JNIEnv *env, jobject self) {
    jstring logs = NULL;
    pthread_mutex_lock(&lock);
    if (buffer != NULL) {
        char *text = malloc(length + 1);
        memcpy(text, buffer, length);
        text[length] = '\0';
        logs = (*env)->NewStringUTF(env, text);
        free(text);
    }
    pthread_mutex_unlock(&lock);
    return logs;
}
