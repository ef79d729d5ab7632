package com.miletro.android.googleaccount.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Class to perform short-lived background operations outside of a Coroutine.
 */
class CoroutineExecutor {
  /**
   * A supervisor job keeps one failed task from cancelling the scope, so later calls to execute
   * still run.
   */
  private val job = SupervisorJob()
  private val scope = CoroutineScope(Dispatchers.IO + job)

  /**
   * Performs background work outside of a Coroutine.
   *
   * Performs a single [task] in background on the IO dispatcher. If the [task] execution is
   * successful, it provides the value by calling the [onResult] callback. If the [task] or
   * [onResult] fails, it forwards the exception through the [onError] callback. Errors are
   * printed for troubleshooting. This method should be called only when you do not expect [task]
   * to have important duration.
   *
   * @param task: the job to be performed in background in a suspend function.
   * @param onResult: a block to process the result of task.
   * @param onError: a block to process the exception raised by task or onResult.
   */
  fun <T> execute(
    task: suspend () -> T,
    onResult: (T) -> Unit,
    onError: (throwable: Throwable) -> Unit
  ): Unit {
    scope.launch {
      try {
        val value = task()
        onResult(value)
      } catch (t: Exception) {
        t.printStackTrace()
        onError(t)
      }
    }
  }

  /**
   * Cancel all pending jobs
   */
  fun cancelAll() {
    // Cancelling the parent job stops running tasks and leaves the scope unusable, so later
    // execute calls never run.
    job.cancel()
  }
}
