/*
 * Reports GPU vendor, renderer and OpenGL ES version through a callback. getGPUInfoAsync reads the
 * version the system advertises, then launches a main-thread coroutine. That coroutine checks that
 * a throwaway EGL context can be made current. If it can and the version is a listed one, it
 * returns that version's map entry.
 */
package com.miletro.android.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.content.Context.ACTIVITY_SERVICE
import android.opengl.EGL14
import android.opengl.GLES10
import android.opengl.GLES11
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLES31
import android.opengl.GLES32

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class GlesProvider {

    /**
     * Holds only the latest probe; another getGPUInfoAsync call overwrites it, so cleanup cancels
     * just that one.
     */
    private var glesTask: Job? = null

    /**
     * Builds a new map on each call. Vendor and renderer come from glGetString, which queries
     * whatever GL context is current on the calling thread.
     */
    private fun getSupportedGLESVersions(): Map<String, GpuInfo> = mapOf(
        "1.0" to GpuInfo(
            GLES10.glGetString(GLES10.GL_VENDOR),
            GLES10.glGetString(GLES10.GL_RENDERER),
            "1.0"
        ),
        "1.1" to GpuInfo(
            GLES11.glGetString(GLES10.GL_VENDOR),
            GLES11.glGetString(GLES10.GL_RENDERER),
            "1.1"
        ),
        "2.0" to GpuInfo(
            GLES20.glGetString(GLES10.GL_VENDOR),
            GLES20.glGetString(GLES10.GL_RENDERER),
            "2.0"
        ),
        "3.0" to GpuInfo(
            GLES30.glGetString(GLES10.GL_VENDOR),
            GLES30.glGetString(GLES10.GL_RENDERER),
            "3.0"
        ),
        "3.1" to GpuInfo(
            GLES31.glGetString(GLES10.GL_VENDOR),
            GLES31.glGetString(GLES10.GL_RENDERER),
            "3.1"
        ),
        "3.2" to GpuInfo(
            GLES32.glGetString(GLES10.GL_VENDOR),
            GLES32.glGetString(GLES10.GL_RENDERER),
            "3.2"
        )
    )

    fun getGPUInfoAsync(context: Context, callback: (GpuInfo) -> Unit) {
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager

        // The advertised version string, such as "3.2", which must match a map key exactly.
        val glEsVersion = activityManager.deviceConfigurationInfo.glEsVersion
        // Only the key set is used here, so this check needs no current context.
        val isGLESVersionSupported = getSupportedGLESVersions().containsKey(glEsVersion)

        // Runs on the main dispatcher, so the EGL calls and the callback happen on the main
        // thread.
        glesTask = CoroutineScope(Dispatchers.Main).launch {
            // For example, "3.1" with a working context yields the "3.1" entry, while "4.0" or a
            // failed EGL probe falls to the else branch.
            if (isEGLContextCreated() && isGLESVersionSupported) {
                callback(getSupportedGLESVersions().getValue(glEsVersion))
            } else {
                // Named argument: only the version is set, and the other fields keep GpuInfo's
                // defaults.
                callback(GpuInfo(version = glEsVersion))
            }
        }
    }

    fun cleanup() {
        glesTask?.cancel()
    }

    /**
     * Returns true only when a context and pbuffer surface were made current on the calling
     * thread, and they stay bound until destroyEGLContext runs. Returns false early if EGL10 is
     * unavailable, display init fails or no ES2-renderable config matches.
     */
    fun makeEGLContext(): Boolean {
        val egl = EGLContext.getEGL() as? EGL10 ?: return false
        val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        if (!egl.eglInitialize(display, null)) return false
        val configAttributes = intArrayOf(
            EGL10.EGL_RENDERABLE_TYPE,
            EGL14.EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = intArrayOf(1)
        egl.eglChooseConfig(display, configAttributes, configs, 1, numConfigs)
        if (numConfigs[0] <= 0) return false
        val config = configs[0]
        // Tried in the order 3, 2, 1; each retry rewrites index 1 of contextAttributes, the value
        // after EGL_CONTEXT_CLIENT_VERSION.
        var glesVersion = 3 // 3 -> OpenGL ES 3, 2 -> OpenGL ES 2
        val contextAttributes = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION,
            glesVersion,
            EGL10.EGL_NONE
        )
        var eglContext = egl.eglCreateContext(
            display,
            config,
            EGL10.EGL_NO_CONTEXT, contextAttributes
        )
        if (eglContext == EGL10.EGL_NO_CONTEXT) {
            // Wasn't available, try OpenGL ES 2
            glesVersion = 2
            contextAttributes[1] = glesVersion;
            eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttributes);
        }
        if (EGL10.EGL_NO_CONTEXT == eglContext) {
            glesVersion = 1
            contextAttributes[1] = glesVersion
            eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttributes)
        }
        val pbufferAttributes = intArrayOf(
            EGL10.EGL_WIDTH,
            1,
            EGL10.EGL_HEIGHT,
            1,
            EGL10.EGL_NONE
        )
        // A 1x1 offscreen surface is enough because nothing is drawn; it serves as both draw and
        // read surface.
        val eglSurface = egl.eglCreatePbufferSurface(display, config, pbufferAttributes)
        return egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)
    }

    /**
     * Destroy runs whether or not creation worked, so the probe leaves nothing bound.
     */
    private fun isEGLContextCreated(): Boolean {
        val result = makeEGLContext()
        destroyEGLContext()
        return result
    }

    fun destroyEGLContext() {
        val egl = EGLContext.getEGL() as? EGL10 ?: return
        val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        // The current context is unbound, then it and its pbuffer surface are destroyed.
        val eglContext: EGLContext = egl.eglGetCurrentContext()
        if (eglContext != EGL10.EGL_NO_CONTEXT) {
            // Read before unbinding, since afterwards the current draw surface is EGL_NO_SURFACE.
            val eglSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW)
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
            egl.eglDestroySurface(display, eglSurface)
            egl.eglDestroyContext(display, eglContext)
        }
    }

    companion object
}
