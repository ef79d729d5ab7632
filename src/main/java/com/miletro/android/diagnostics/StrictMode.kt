package com.miletro.android.diagnostics

/**
 * A helper class to enable [StrictMode](https://developer.android.com/reference/android/os/StrictMode) directly from code.
 *
 * Apps can decide what they want StrictMode to do with the violations with the following:
 * |---|---|
 * |[Mode.DiskReads]|Is workload read on the app's main thread.|
 * |[Mode.DiskWrites]|Is workload writes on the app's main thread.|
 * |[Mode.Network]|Is workload network operations on the app's main thread. |
 * |[Mode.CustomSlowCalls]|Detect calls which should be avoided on the app's main thread. |
 * |[Mode.UnbufferedIO]|Detect any operations that could suffer from not being buffered.|
 * |[Mode.PenaltyLog]|Logs a message to LogCat|
 * |[Mode.PenaltyDialog]|Shows an error dialog|
 * |[Mode.PenaltyDropBox]|Upload the violation to the Android DropBox|
 */
class StrictMode {

    /**
     * The type numbers are what callers pass to setBuildStrictMode, so existing values must not be
     * renumbered.
     */
    private enum class Mode(val type: Int) {
        DiskReads(0),
        DiskWrites(1),
        Network(2),
        CustomSlowCalls(3),
        UnbufferedIO(4),
        PenaltyLog(5),
        PenaltyDialog(6),
        PenaltyDropBox(7);

        companion object {
            /**
             * Throws NoSuchElementException for a number with no matching mode.
             */
            fun fromInt(value: Int): Mode = values().first { it.type == value }
        }
    }

    companion object {
        /**
         * Enables a StrictMode thread policy built from the given mode values.
         *
         * @param modes Describe what you want StrictMode to do when the app violates the specified thread policy.
         */
        fun setBuildStrictMode(modes: IntArray) {
            // Replaces the current thread policy only for the calling thread, so call it on the
            // thread to be watched.
            android.os.StrictMode.setThreadPolicy(
                prepareThreadPolicy(modes.map { Mode.fromInt(it) }.toTypedArray())
            )
        }

        /**
         * Creates a [ThreadPolicy] with the specified flags.
         *
         * @param flag StrictMode configuration
         * @return A [ThreadPolicy] with the specified flags set
         */
        private fun prepareThreadPolicy(flag: Array<Mode>): android.os.StrictMode.ThreadPolicy =
            android.os.StrictMode.ThreadPolicy.Builder().apply {
                // Detections and penalties combine, and repeating a mode only sets the same flag
                // again.
                flag.forEach {
                    when (it) {
                        Mode.DiskReads -> detectDiskReads()
                        Mode.DiskWrites -> detectDiskWrites()
                        Mode.Network -> detectNetwork()
                        Mode.CustomSlowCalls -> detectCustomSlowCalls()
                        Mode.UnbufferedIO -> detectUnbufferedIo()
                        Mode.PenaltyLog -> penaltyLog()
                        Mode.PenaltyDialog -> penaltyDialog()
                        Mode.PenaltyDropBox -> penaltyDropBox()
                    }
                }
            }.build()
    }

}
