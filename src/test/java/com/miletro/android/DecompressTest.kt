/*
 * Tests Decompress.Unzip against small archives built on the fly in a temporary folder, waiting on
 * a latch that the listener releases on completion or on failure. It checks that entries are
 * written with one progress report per entry, and that entries resolving outside the target, as
 * well as a missing archive, end in onFailure.
 */
package com.miletro.android

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecompressTest {
    @get:Rule
    val temp = TemporaryFolder()

    private class Listener : UnzipListener {
        val progress = mutableListOf<Float>()
        var failure: String? = null
        // Released by both onComplete and onFailure, so await returns whatever the outcome.
        val done = CountDownLatch(1)
        override fun onProgressUpdated(progress: Float) { this.progress += progress }
        override fun onComplete() { done.countDown() }
        override fun onFailure(errorMessage: String) { failure = errorMessage; done.countDown() }
    }

    /**
     * A null text writes an entry with no data, as used for directory entries; "" writes an empty
     * file.
     */
    private fun zip(vararg entries: Pair<String, String?>): String {
        val file = temp.newFile()
        ZipOutputStream(FileOutputStream(file)).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                text?.let { out.write(it.toByteArray()) }
                out.closeEntry()
            }
        }
        return file.path
    }

    private fun unzip(zipPath: String, target: File): Listener {
        val listener = Listener()
        Decompress.Unzip(zipPath, target.canonicalPath, listener)
        // Waits at most 10 seconds, so a stuck unzip fails the test instead of hanging it.
        assertTrue(listener.done.await(10, TimeUnit.SECONDS))
        return listener
    }

    @Test
    fun unzipWritesEntriesAndReportsProgress() {
        LifecycleObserver.getInstance().isActive = true
        val target = temp.newFolder("out")
        val listener = unzip(zip("assets/" to null, "assets/a.txt" to "alpha", "b.txt" to "beta", "c.txt" to ""), target)
        assertEquals(null, listener.failure)
        assertEquals("alpha", File(target, "assets/a.txt").readText())
        assertEquals("beta", File(target, "b.txt").readText())
        // Four entries, the directory one included, give progress in steps of 1/4: 0.25, 0.5,
        // 0.75, 1.
        assertEquals(listOf(0.25f, 0.5f, 0.75f, 1f), listener.progress)
    }

    @Test
    fun unzipRefusesEntriesLeavingTheTargetAndMissingArchives() {
        val target = temp.newFolder("out")
        val escaping = unzip(zip("../evil.txt" to "x"), target)
        assertTrue(escaping.failure!!.startsWith("java.lang.SecurityException"))
        // The escaping entry must not be written beside the target either.
        assertFalse(File(temp.root, "evil.txt").exists())

        // "../out-sibling" begins with the target's own name "out", so a plain string prefix check
        // on the path would accept it; Unzip must still refuse it.
        val sibling = unzip(zip("../out-sibling/x.txt" to "x"), target)
        assertTrue(sibling.failure!!.startsWith("java.lang.SecurityException"))

        // The failure message for a missing archive names the file.
        assertTrue(unzip(File(temp.root, "missing.zip").path, target).failure!!.contains("missing.zip"))
    }
}
