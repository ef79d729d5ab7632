package com.miletro.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Environment
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Wrapper class for handling android storage and environment paths
 */
@Keep
object DiskUtils {
    /**
     * Get the usable byte count in a directory
     * @param  path The directory you wish to check
     * @return The usable bytes on the volume of the given pathname
     */
    @Keep
    @JvmStatic
    fun getUsableSpace(path: String): Long {
        return File(path).usableSpace
    }

    /**
     * Get the total byte count in a directory
     * @param  path The directory you wish to check
     * @return The total bytes on the volume of the given pathname
     */
    @Keep
    @JvmStatic
    fun getTotalSpace(path: String): Long {
        return File(path).totalSpace
    }

    /**
     * Get the free space (in bytes) in a directory
     * @param  path The directory you wish to check
     * @return The free bytes on the volume of the given pathname
     */
    @Keep
    @JvmStatic
    fun getFreeSpace(path: String): Long {
        return File(path).freeSpace
    }

    /**
     * Get the used space (in bytes) in a directory
     * @param  path The directory you wish to check
     * @return The used bytes on the volume of the given pathname
     */
    @Keep
    @JvmStatic
    fun getUsedSpace(path: String): Long {
        val file = File(path)
        // Derived as total minus free, so blocks reserved for the system count as used.
        return file.totalSpace - file.freeSpace
    }

    /**
     * Get the root folder of storage
     * @return The absolute path to the root folder of the storage
     */
    @Keep
    @JvmStatic
    fun getRootPath(): String {
        return Environment.getRootDirectory().path
    }

    /**
     * Get the root folder of data
     * @return The path of the user data directory on the filesystem
     */
    @Keep
    @JvmStatic
    fun getDataDirectoryPath(): String {
        return Environment.getDataDirectory().path
    }

    /**
     * Get the root folder of cached downloadable content
     * @return The absolute path to a directory on the filesystem where all cached downloadable content should be placed
     */
    @Keep
    @JvmStatic
    fun getDownloadCacheDirectoryPath(): String {
        return Environment.getDownloadCacheDirectory().path
    }

    /**
     * Get the root folder of external storage (defaults to sdcard on android)
     * @return The absolute path to the directory where external storage resides
     */
    @Keep
    @JvmStatic
    fun getExternalStorageDirectoryPath(): String {
        return Environment.getExternalStorageDirectory().path
    }

    /**
     * try to get the raw external storage path
     * @return The absolute path to the directory where external storage resides
     */
    @Keep
    @JvmStatic
    fun getRawExternalStorageDirectoryPath(): String? {
        return System.getenv("EXTERNAL_STORAGE")
    }

    /**
     * try to get the raw secondary storage path
     * @return An empty array if not present or the absolute paths to the directories where secondary storage resides
     */
    @Keep
    @JvmStatic
    fun getRawSecondaryStoragePaths(): Array<String> {
        val secondaryStorage = System.getenv("SECONDARY_STORAGE")
        // A value such as "/a:/b" gives ["/a", "/b"]. An unset variable gives an empty array, not
        // null.
        return secondaryStorage?.split(":")?.toTypedArray() ?: arrayOf()
    }

    /**
     * try to get the raw target path of emulated primary storage
     * @return Null if not present or the absolute path to the directory where raw emulated storage resides
     */
    @Keep
    @JvmStatic
    fun getRawEmulatedStoragePath(): String? {
        return System.getenv("EMULATED_STORAGE_TARGET")
    }

    /**
     * try to get the mount points of all external USB mass storage devices
     * @return An empty array if not present or Array of the absolute path to the directory where any attached USB stick is mounted
     */
    @Keep
    @JvmStatic
    fun getExternalUSBPaths(): Array<String> {
        val usbStorage = System.getenv("EXTERNAL_USB_STORAGE")
        // Same colon splitting as the secondary storage paths. An unset variable gives an empty
        // array.
        return usbStorage?.split(":")?.toTypedArray() ?: arrayOf()
    }

    /**
     * check if External Media can be accessed
     * @return True if present and accessible otherwise false
     */
    @Keep
    @JvmStatic
    fun canAccessExternalMedia(forWriting: Boolean): Boolean {
        val state = Environment.getExternalStorageState()
        // Writing needs a read-write mount. Reading also accepts a read-only mount.
        return if (forWriting)
        {
            Environment.MEDIA_MOUNTED == state
        }
        else
        {
            Environment.MEDIA_MOUNTED == state
                    || Environment.MEDIA_MOUNTED_READ_ONLY == state
        }
    }

    /**
     * check if Application is installed on External Media or internal memory
     * @return True If the application is installed on the device External Media.
     */
    @Keep
    @JvmStatic
    fun isInstalledOnExternalStorage(context: Context): Boolean {
        val pm = context.packageManager
        return try {
            val appInfo = pm.getPackageInfo(context.packageName, 0).applicationInfo
            // The flag is tested by masking, so other bits in flags do not affect the result.
            appInfo != null &&
                    (appInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE
        } catch (err: Throwable) {
            // Any lookup failure, including an unknown package, reports internal storage.
            false
        }
    }

    /**
     * check if External Media is removable (sdcard is, internal not)
     * @return true if external storage is removable
     */
    @Keep
    @JvmStatic
    fun isExternalStorageRemovable(): Boolean {
        return Environment.isExternalStorageRemovable()
    }

    /**
     * Run the given command and return the command output
     * @param exec A command to run
     * @return The output from that command
     */
    @Keep
    @JvmStatic
    fun getProcessOutput(exec: String): String {
        // Output is collected as text. Errors go to stdout through redirectErrorStream, so they
        // appear in the same string.
        val output = StringBuilder(1024)
        try {
            // command(exec) passes the whole string as one program name with no shell or argument
            // splitting, so exec must be a bare executable path.
            val builder = ProcessBuilder()
                    .command(exec)
                    .redirectErrorStream(true)
            val process = builder.start()
            val inputStream = process.inputStream
            val buffer = ByteArray(1024)
            var count = inputStream.read(buffer)
            while (count != -1) {
                // Each chunk is decoded on its own, so a multibyte character split across two
                // reads can come out garbled.
                output.append(String(buffer, 0, count))
                count = inputStream.read(buffer)
            }
            inputStream.close()
            // Waits for exit only after reading, so output larger than the pipe buffer cannot
            // keep the process from exiting.
            process.waitFor()
        } catch (e: Exception) {
            // Failures are swallowed, and whatever was read so far is returned, possibly "".
            e.printStackTrace()
        }
        return output.toString()
    }

    @Keep
    @JvmStatic
    fun canWrite(path: String): Boolean {
        return File(path).canWrite()
    }

    @Keep
    @JvmStatic
    fun getAbsoluteFile(path: String): String {
        return File(path).absolutePath
    }

    @Keep
    @JvmStatic
    fun GetInternalStoragePath(activity: Activity): String {
        var result = ""
        try {
            result = activity.applicationContext.filesDir.absolutePath
        } catch (err: Error) {
            err.printStackTrace()
        }
        return result
    }

    @Keep
    @JvmStatic
    fun GetExternalStoragePath(activity: Activity): String {
        var result = ""
        try {
            // getExternalFilesDir returns null when storage is unavailable, and then "" is
            // returned.
            val path = activity.applicationContext.getExternalFilesDir(null)?.absolutePath
            if (path != null) {
                result = path
            }
        } catch (err: Error) {
            err.printStackTrace()
        }
        return result
    }

    @Keep
    @JvmStatic
    fun GetExternalStoragePathEx(activity: Activity): String {
        var result = ""
        try {
            val state = Environment.getExternalStorageState()
            // Read-only media also counts, so the returned path may not be writable.
            if (Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state) {
                result = Environment.getExternalStorageDirectory().absolutePath
                if (result.length > 0)
                    // Builds the app-specific external path by hand. It ends with a separator,
                    // unlike GetExternalStoragePath.
                    result += "/Android/data/" + activity.applicationContext.packageName + "/files/";
            }
        } catch (err: Error) {
            err.printStackTrace()
        }
        return result
    }

    @Keep
    @JvmStatic
    fun isStoragePermissionGranted(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    @Keep
    @JvmStatic
    fun RequestAccessToExternalStorage(activity: Activity): Boolean {
        // The request runs asynchronously. Request code 1 identifies it in the activity's result
        // callback.
        ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1)
        // Returns the state before the user answers, so a first call usually gives false.
        return isStoragePermissionGranted(activity)
    }

    @Keep
    @JvmStatic
    fun ShouldShowRequestAccessToExternalStorage(activity: Activity?): Boolean {
        // A null activity reports that no rationale is needed.
        activity ?: return false
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
