/*
 * Extracts a zip archive into a directory on its own thread and reports progress, completion or
 * failure to an UnzipListener. Constructing UnzipThread posts registration of the shared
 * LifecycleObserver to the main thread. run counts the entries with a ZipFile pass, then streams
 * the archive through a ZipInputStream and gives each entry to Unzipper. Listener callbacks from
 * run happen on the worker thread.
 */
package com.miletro.android

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.Closeable
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

internal object Decompress {
    /**
     * Unzip from a file to a directory.
     *
     * @param zipFile Source zip file to unzip from
     * @param location Target directory to unzip to
     * @param listener Listener to report to
     */
    @JvmStatic
    fun Unzip(zipFile: String, location: String, listener: UnzipListener) {
        // Only failures while building or starting the thread land here, and extraction errors are
        // reported from run instead.
        try {
            val unzipThread = UnzipThread(zipFile, location, listener)
            Thread(unzipThread).start()
        } catch (exc: Exception) {
            exc.printStackTrace()
            listener.onFailure(exc.toString())
        }
    }

    /**
     * Background task that handles invoking unzip logic, and sending updates.
     */
    private class UnzipThread(
        private val zipFilePath: String,
        private val location: String,
        private val listener: UnzipListener
    ) : Runnable {
        init {
            setupLifeCycleObserver()
        }

        // Ensure that we're registered with the lifecycle observer
        // Can only be called on main thread, as only there we can get a handle to ProcessLifecycleOwner
        private fun setupLifeCycleObserver() {
            // Posting to the main looper defers registration, so the constructor returns before
            // the observer is added.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleObserver.getInstance())
            }
        }

        override fun run() {
            val unzipper = Unzipper(FilePathValidator(), FileService())
            var zipInputStream: ZipInputStream? = null
            var fileInputStream: FileInputStream? = null
            try {
                // Counting uses a separate ZipFile pass, closed by use, before the streaming pass
                // opens the file again.
                val totalFilesInZip = getTotalFiles()
                var zipEntryIndex = 0
                fileInputStream = FileInputStream(zipFilePath)
                zipInputStream = ZipInputStream(fileInputStream)
                var zipEntry = zipInputStream.nextEntry
                while (zipEntry != null) {
                    // Every entry is read from the same shared stream, so entries are handled
                    // strictly in archive order.
                    unzipper.unzip(zipEntry, zipInputStream, location)
                    zipEntryIndex++
                    sendProgressIfNeeded(totalFilesInZip, zipEntryIndex)
                    zipEntry = zipInputStream.nextEntry
                }
                // This is reached only when no entry threw, and any exception skips completion and
                // goes to onFailure.
                onComplete()
            } catch (exc: Exception) {
                onFailure(exc)
            } finally {
                // Either stream may still be null here if opening failed, which protectedClose
                // tolerates.
                Log.v(TAG, "Closing streams")
                protectedClose(zipInputStream)
                protectedClose(fileInputStream)
            }
        }

        private fun onComplete() {
            listener.onComplete()
            Log.v(TAG, "Completed.")
        }

        private fun onFailure(exc: Exception) {
            Log.e(TAG, "Failed to unzip. ", exc)
            listener.onFailure(exc.toString())
        }

        private fun getTotalFiles(): Int {
            return ZipFile(zipFilePath).use { zipFile -> zipFile.size() }
        }

        private fun sendProgressIfNeeded(totalFiles: Int, extractedFiles: Int) {
            // Skipped updates are not queued, so after a return to active the next entry sends the
            // current fraction.
            if (!LifecycleObserver.getInstance().isActive) {
                Log.v(
                    TAG, "Progress. Didn't send message to unity because app is in background"
                )
                return
            }
            // This keeps an empty archive from dividing by zero.
            if (totalFiles <= 0) {
                return
            }
            // Progress is a fraction, for example 3 of 12 entries gives 0.25.
            val progress = extractedFiles.toFloat() / totalFiles
            Log.v(
                TAG,
                (" Progress: " + progress + "%. UnZipped " + extractedFiles + " out of " + totalFiles + " files")
            )
            listener.onProgressUpdated(progress)
        }

        companion object {
            private const val TAG = "Decompress"
            /**
             * Close failures are printed and swallowed, so one failing stream does not stop the
             * other from closing.
             */
            private fun protectedClose(closable: Closeable?) {
                if (closable == null) {
                    return
                }
                try {
                    closable.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
