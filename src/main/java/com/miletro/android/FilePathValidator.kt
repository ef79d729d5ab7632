package com.miletro.android

import java.io.File
import java.io.IOException

class FilePathValidator {
	@Throws(SecurityException::class, IOException::class)
	fun validatePath(location: String, name: String) {
		// canonicalPath resolves ".." and symlinks before the comparison, and throws IOException
		// when resolution fails.
		val canonicalPath = File(location, name).canonicalPath
		// The target must be the directory itself or lie below it, not in a sibling sharing its prefix
		val allowedPrefix = if (location.endsWith(File.separator)) location else location + File.separator
		// The comparison is against location exactly as given, so a relative or non-canonical
		// location rejects every entry.
		if (canonicalPath != location && !canonicalPath.startsWith(allowedPrefix)) {
			throw SecurityException("Trying to unzip a file to $canonicalPath which is outside the allowed directory ($location)")
		}
	}
}
