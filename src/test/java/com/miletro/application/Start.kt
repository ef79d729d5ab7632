package com.miletro.application

import android.content.Intent
import android.net.Uri
import com.miletro.AndroidHost
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import kotlin.system.exitProcess

/**
 * Starts the program in its host, Robolectric (not a test): installs the manifest's providers as Android does at
 * process start, then takes ApplicationActivity through its whole lifecycle, printing the log, which shows what
 * the subscribers did and what UnityPlayer received. Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Streams every log line to stdout, so the run prints what happened.
        ShadowLog.stream = System.out
        // Runs before the activity is built, so the providers exist when its lifecycle queries
        // them.
        AndroidHost.installProviders()
        val launch = Intent(Intent.ACTION_MAIN, Uri.parse("fafafagold://open?campaign=start"))
        // Focus is given after setup, so focus-driven subscribers also run.
        val activity = Robolectric.buildActivity(ApplicationActivity::class.java, launch).setup().windowFocusChanged(true)
        val prefs = activity.get().getSharedPreferences(activity.get().packageName + ".v2.playerprefs", 0)
        println("Player prefs after start: ${prefs.all}")
        activity.pause().stop().destroy()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs through JUnitCore, so the Robolectric runner sets up the environment. Any
            // failure exits with 1.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
