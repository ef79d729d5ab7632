/*
 * Runs a function on the IO dispatcher in a new coroutine scope created on each call. The
 * two-argument form then passes the result to a callback on the main thread.
 */
package com.miletro.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun <T> launchAsync(doInBackground: () -> T, postExecute: (T) -> Unit) {
    CoroutineScope(Dispatchers.IO).launch {
        val result = doInBackground()
        // postExecute runs on the main dispatcher only after doInBackground has returned.
        withContext(Dispatchers.Main) {
            postExecute(result)
        }
    }
}

fun launchAsync(doInBackground: () -> Unit) {
    CoroutineScope(Dispatchers.IO).launch {
        doInBackground()
    }
}
