/*
 * Extracts a single entry of a zip stream under a target location. FilePathValidator checks the
 * entry path first. A directory entry is then created if absent, while a file entry has its bytes
 * copied through FileService.
 */
package com.miletro.android

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

internal class Unzipper(
    private val filePathValidator: FilePathValidator,
    private val fileService: FileService,
) {
    @Throws(IOException::class)
    fun unzip(zip: ZipEntry, inputStream: ZipInputStream, location: String) {
        val filename = zip.name
        Log.v(TAG, "Unzipping $filename")

        // Validation runs before any directory or file is touched for this entry.
        filePathValidator.validatePath(location, filename!!)

        if (zip.isDirectory) {
            ensureDirectoryExists(location, filename)
        } else {
            val file = File(location, filename)
            // A ZipInputStream reads only the current entry's data, so the caller must have
            // positioned the stream on this entry.
            fileService.copyToFile(inputStream, file)
        }
    }

    private fun ensureDirectoryExists(parent: String, directory: String) {
        if (!fileService.directoryExists(parent, directory)) {
            fileService.createDirectory(parent, directory)
        }
    }

    companion object {
        private const val TAG = "Unzipper"
    }
}
