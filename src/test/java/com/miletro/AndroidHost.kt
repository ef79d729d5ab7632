package com.miletro

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The parts of Android that Robolectric leaves out: creating the manifest's content providers at start, and the
 * device's EGL driver (a stand-in without a GPU, stubs/egl.c).
 */
object AndroidHost {
    fun installProviders() {
        val context = RuntimeEnvironment.getApplication()
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        // Higher initOrder providers are created first, as Android does at startup.
        info.providers!!.sortedByDescending { it.initOrder }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    fun installEgl() {
        // The native library must be loaded before the external registerEgl can be called.
        System.loadLibrary("egl")
        val platform = ClassLoader.getSystemClassLoader()
        // Both classes come from the system class loader and are loaded without being initialized.
        registerEgl(Class.forName("com.google.android.gles_jni.EGLImpl", false, platform),
            Class.forName("com.google.android.gles_jni.GLImpl", false, platform))
    }

    private external fun registerEgl(egl: Class<*>, gl: Class<*>)
}
