/*
 * Stand-in for the device's EGL driver behind the platform's com.google.android.gles_jni.EGLImpl and GLImpl,
 * whose natives the JVM under Robolectric does not have. It is a device without a GPU: there is no EGL display,
 * so eglInitialize fails and no context is ever current. The host registers these on them
 * (src/test/java/com/miletro/AndroidHost.kt) before the app asks for EGL.
 */
#include <jni.h>

static void nativeClassInit(JNIEnv *env, jclass egl) {}

static jlong getDisplay(JNIEnv *env, jobject egl, jobject nativeDisplay) { return 0; }

static jboolean initialize(JNIEnv *env, jobject egl, jobject display, jintArray version) { return JNI_FALSE; }

static jlong getCurrentContext(JNIEnv *env, jobject egl) { return 0; }

JNIEXPORT void JNICALL Java_com_miletro_AndroidHost_registerEgl(JNIEnv *env, jobject host, jclass egl, jclass gl) {
    JNINativeMethod glMethods[] = {{"_nativeClassInit", "()V", (void *) nativeClassInit}};
    (*env)->RegisterNatives(env, gl, glMethods, 1);
    JNINativeMethod methods[] = {
        {"_nativeClassInit", "()V", (void *) nativeClassInit},
        {"_eglGetDisplay", "(Ljava/lang/Object;)J", (void *) getDisplay},
        {"eglInitialize", "(Ljavax/microedition/khronos/egl/EGLDisplay;[I)Z", (void *) initialize},
        {"_eglGetCurrentContext", "()J", (void *) getCurrentContext},
    };
    (*env)->RegisterNatives(env, egl, methods, sizeof methods / sizeof methods[0]);
}
