/*
 * Wraps file operations: copies a zip stream into a file through Commons IO, and tests for or
 * creates a directory under a parent path.
 */
package com.miletro.android

import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import org.apache.commons.io.FileUtils

class FileService {
	@Throws(IOException::class)
	fun copyToFile(inputStream: ZipInputStream, file: File) {
		FileUtils.copyToFile(inputStream, file)
	}

	fun directoryExists(parent: String, directory: String): Boolean {
		return File(parent, directory).isDirectory
	}

	/**
	 * Also returns false when the directory already exists, not only on failure.
	 */
	fun createDirectory(parent: String, child: String): Boolean {
		return File(parent, child).mkdirs()
	}
}
